package app.config.update

import app.async.MessageHub
import app.download.model.DownloadInfo

/**
 * Hands the download infos to the callback on the main thread.
 */
class ConfigTask(
    private val callback: (List<DownloadInfo>) -> Unit,
    private val infos: ArrayList<DownloadInfo>
) : Runnable {
    override fun run() {
        MessageHub.post { callback(infos) }
    }
}
