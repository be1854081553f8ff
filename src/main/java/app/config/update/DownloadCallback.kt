package app.config.update

import app.download.model.DownloadInfo
import app.framework.task.TaskError
import app.net.callback.ProgressCallback
import java.io.File

class DownloadCallback(
    private val callback: DownloadManager.DownloadListener,
    private val info: DownloadInfo
) : ProgressCallback {
    override fun onProgress(current: Long, total: Long) {
        // For example, 512 of 2048 gives 25. If total is 0, the float division gives NaN or
        // infinity, which toInt turns into 0 or Int.MAX_VALUE.
        val progress = (current.toFloat() / total.toFloat() * 100).toInt()
        callback.onProgress(progress)
    }

    override fun onError(error: TaskError) {
        callback.onError()
    }

    override fun onSuccess(result: Any) {
        // The result must be the downloaded File; its path is stored on the info before the
        // listener is told.
        info.localPath = (result as File).absolutePath
        callback.onSuccess()
    }

}
