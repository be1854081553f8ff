/*
 * Holds a lazily created shared instance, the progress listener contract used by downloads, and
 * fetchConfig, which runs a ConfigTask for the given infos and callback on a new NamedThread.
 */
package app.config.update

import app.async.NamedThread
import app.download.model.DownloadInfo

class DownloadManager {
    companion object {
        val instance by lazy { DownloadManager() }

        fun fetchConfig(
            updater: DownloadManager,
            infos: ArrayList<DownloadInfo>,
            callback: (List<DownloadInfo>) -> Unit
        ) {
            NamedThread(
                target = ConfigTask(
                    callback = callback,
                    infos = infos
                )
            ).start()
        }
    }

    interface DownloadListener {
        fun onSuccess()
        fun onProgress(progress: Int)
        fun onError()
    }
}
