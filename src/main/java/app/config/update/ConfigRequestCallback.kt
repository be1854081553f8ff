/*
 * Finishes a refresh started by ConfigRequestAction, reading the updater and callback back from
 * that action. A successful response has its time saved and, when its "status" is "ok", its
 * "config" member stored as text; an error skips both steps. Either way, fetchConfig then runs
 * with infos reloaded from DownloadConfig, so the stored config at that moment decides what the
 * callback gets.
 */
package app.config.update

import app.download.config.DownloadConfig
import app.framework.task.TaskError
import app.framework.task.listener.RequestListener
import app.util.bodyText
import org.json.JSONObject

class ConfigRequestCallback(private val action: ConfigRequestAction) : RequestListener<Any?> {
    override fun onError(error: TaskError) {
        DownloadManager.fetchConfig(
            updater = action.updater,
            callback = action.callback,
            infos = DownloadConfig.instance.loadDownloadInfos()
        )
    }

    override fun onSuccess(result: Any?) {
        val response = result as TaskError
        DownloadConfig.instance.putLong(
            "last_download_time",
            System.currentTimeMillis()
        )
        val content = JSONObject(response.bodyText())
        if (content.optString("status") == "ok") {
            // A JSON object or array here is stored as its JSON text.
            val config = content.opt("config").toString()
            DownloadConfig.instance.saveConfigInfo(config)
            DownloadManager.fetchConfig(
                updater = action.updater,
                callback = action.callback,
                infos = DownloadConfig.instance.loadDownloadInfos()
            )
        } else {
            DownloadManager.fetchConfig(
                updater = action.updater,
                callback = action.callback,
                infos = DownloadConfig.instance.loadDownloadInfos()
            )
        }

    }

}
