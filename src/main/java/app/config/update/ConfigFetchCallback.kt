/*
 * Handles the result of a config request. On success it records the time, parses the JSON body and
 * stores its "config" member when "status" is "ok"; on error it skips both steps. Every path ends
 * in DownloadManager.fetchConfig with download infos freshly loaded from DownloadConfig, so the
 * caller's callback is reached whatever the response.
 */
package app.config.update

import app.download.config.DownloadConfig
import app.download.model.DownloadInfo
import app.framework.task.TaskError
import app.framework.task.listener.RequestListener
import app.util.bodyText
import org.json.JSONObject

class ConfigFetchCallback(
    private val updater: DownloadManager,
    private val callback: (List<DownloadInfo>) -> Unit
) : RequestListener<Any?> {
    override fun onError(error: TaskError) {
        DownloadManager.fetchConfig(
            updater = updater,
            callback = callback,
            infos = DownloadConfig.instance.loadDownloadInfos()
        )
    }

    override fun onSuccess(result: Any?) {
        val response = result as TaskError
        // The time is written before the body is parsed, so it is recorded even when parsing
        // throws or the status is not "ok".
        DownloadConfig.instance.putLong(
            "last_download_time",
            System.currentTimeMillis()
        )
        val content = JSONObject(response.bodyText())
        if (content.optString("status") == "ok") {
            val config = content.opt("config").toString()
            DownloadConfig.instance.saveConfigInfo(config)
            DownloadManager.fetchConfig(
                updater = updater,
                callback = callback,
                infos = DownloadConfig.instance.loadDownloadInfos()
            )
        } else {
            DownloadManager.fetchConfig(
                updater = updater,
                callback = callback,
                infos = DownloadConfig.instance.loadDownloadInfos()
            )
        }
    }
}
