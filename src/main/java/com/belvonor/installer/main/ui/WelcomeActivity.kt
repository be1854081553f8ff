/*
 * Decides at startup whether to use the stored download config or to fetch a new one. If no
 * refresh is due, it loads the stored download infos and hands them to a ConfigTask on a
 * NamedThread. Otherwise it sends an HTTP GET for the current channel, and ConfigFetchCallback
 * passes the reply to DownloadManager and WelcomeCallback. When onCreate is not running on the
 * main looper, it posts a ConfigRequestAction through MessageHub instead.
 */
package com.belvonor.installer.main.ui

import android.os.Bundle
import android.os.Looper

import com.belvonor.installer.GetInstaInstaller
import com.belvonor.installer.databinding.ActivityWelcomeLayoutBinding
import com.insfollow.getinsta.BaseActivity

import app.async.MessageHub
import app.async.NamedThread
import app.net.request.BaseHttpRequest
import app.net.request.HttpGetRequest
import app.framework.task.listener.RequestListener
import app.config.update.ConfigFetchCallback
import app.config.update.DownloadManager
import app.config.update.ConfigRequestAction
import app.config.update.ConfigTask
import app.download.config.DownloadConfig
import app.installer.core.ui.callback.WelcomeCallback

class WelcomeActivity : BaseActivity<ActivityWelcomeLayoutBinding>() {

    companion object {
        const val defaultIndex = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val downloadManager = DownloadManager.instance
        val welcomeCallback = WelcomeCallback(this)
        // Returns true while DownloadConfig reports that no refresh is due.
        fun isUpToDate():Boolean{
            return !DownloadConfig.getInstance().isRefreshDue()
        }
        fun requestConfig(){
            DownloadConfig.getInstance().saveConfigInfo("")
            // The config is requested per app channel. ConfigFetchCallback passes the reply to
            // DownloadManager and the callback.
            val url = "https://www.appsource.example/api/v2/main/getinstallerconfig?channel=" +
                    GetInstaInstaller.getInstance().channel
            val listener = ConfigFetchCallback(downloadManager, welcomeCallback)
            val request: BaseHttpRequest<RequestListener<Any?>, Any?> = HttpGetRequest(url)
            // The listener is attached before execute so that it is in place when the reply
            // arrives.
            request.listener = listener
            request.execute()
        }
        fun loadLocalData(){
            val list=DownloadConfig.getInstance().loadDownloadInfos()
            // The infos are read on the calling thread, and ConfigTask then works through them on
            // a separate thread.
            NamedThread(ConfigTask(welcomeCallback, list)).start()
        }
        // Comparing the loopers tells whether this code is running on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isUpToDate()){
                loadLocalData()
            }else{
                requestConfig()
            }
        }else{
            // Not on the main thread: repeat the load from there
            MessageHub.post(ConfigRequestAction(downloadManager, welcomeCallback))
        }
    }
}
