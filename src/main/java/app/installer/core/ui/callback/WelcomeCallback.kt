package app.installer.core.ui.callback

import android.app.Activity
import android.content.Intent
import app.download.model.DownloadInfo
import com.belvonor.installer.main.ui.MainActivity
import com.belvonor.installer.main.ui.WelcomeActivity

/**
 * Opens the main screen with the entry at WelcomeActivity.defaultIndex and closes the welcome
 * screen.
 */
class WelcomeCallback(private val activity: Activity) : (List<DownloadInfo>) -> Unit {
    override fun invoke(infos: List<DownloadInfo>) {
        val intent = Intent(activity, MainActivity::class.java)
        infos.getOrNull(WelcomeActivity.defaultIndex)?.let {
            intent.putExtra("download_info", it)
        }
        activity.startActivity(intent)
        activity.finish()
    }
}
