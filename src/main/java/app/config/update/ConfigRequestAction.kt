/*
 * Runnable entry point for the config refresh. When DownloadConfig says no refresh is due, it
 * hands the stored infos to fetchConfig at once. Otherwise it sends a GET for the installer's
 * channel and lets ConfigRequestCallback finish the flow.
 */
package app.config.update

import app.download.config.DownloadConfig
import app.download.model.DownloadInfo
import app.framework.task.listener.RequestListener
import app.net.request.BaseHttpRequest
import app.net.request.HttpGetRequest
import com.belvonor.installer.GetInstaInstaller

class ConfigRequestAction(
    val updater: DownloadManager,
    val callback: (List<DownloadInfo>) -> Unit
) : () -> Unit {
    override fun invoke() {

        if (!DownloadConfig.instance.isRefreshDue()) {
            DownloadManager.fetchConfig(
                updater = updater,
                callback = callback,
                infos = DownloadConfig.instance.loadDownloadInfos()
            )
            return
        }
        // Overwrites the stored config before the request is sent, so an error path loads infos
        // from this value rather than the earlier config.
        DownloadConfig.instance.saveConfigInfo("")
        val request: BaseHttpRequest<RequestListener<Any?>, Any?> = HttpGetRequest(
            "https://www.installer-config.example/api/v2/main/getinstallerconfig?channel=${GetInstaInstaller.getInstance().channel}"
        )
        request.listener = ConfigRequestCallback(this)
        request.execute()
    }
}
