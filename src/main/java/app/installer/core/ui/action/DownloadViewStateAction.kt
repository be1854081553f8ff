/*
 * Screen step that shows the presenter's update info on the view, and skips it while that info is
 * null.
 */
package app.installer.core.ui.action

import app.installer.core.ui.view.DownloadView
import com.belvonor.installer.main.presenter.MainPresenter

class DownloadViewStateAction(private val presenter: MainPresenter) : (DownloadView) -> Unit {
    override fun invoke(view: DownloadView) {
        presenter.updateInfo?.let { view.showAppInfo(it) }
    }
}
