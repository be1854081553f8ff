/*
 * Drives a download-then-install screen for one package. startDownload checks connectivity,
 * prepares a cache file inside a folder named by the md5 and runs a DownloadTask. The presenter is
 * that task's DownloadListener, and each listener method switches the DownloadView between its
 * progress, install and download-button states. openDownloadedApk then opens info.localPath with
 * the package installer. updateInfo must be set before either call: without it the download
 * reports an error and the install does nothing.
 */
package com.belvonor.installer.main.presenter

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import app.framework.android.common.compat.LegacyServiceMap
import app.framework.log.Logger
import app.net.request.DownloadTask
import app.config.update.DownloadCallback
import app.config.update.DownloadManager.DownloadListener
import app.download.config.DownloadConfig
import app.download.model.DownloadInfo
import app.installer.core.ui.view.DownloadView
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.uix.activity.SyretorActivityBasePresenter
import com.belvonor.installer.GetInstaInstaller
import java.io.File

class MainPresenter : SyretorActivityBasePresenter<DownloadView>(), DownloadListener {

    /**
     * Read once into a local by both startDownload and openDownloadedApk, and each stops early
     * while it is null.
     */
    var updateInfo: DownloadInfo? = null

    fun onDownloadStart() {
        runOnView { showProgressLayout() }
    }

    override fun onSuccess() {
        runOnView { showInstallButton() }
    }

    override fun onProgress(progress: Int) {
        runOnView { updateProgress(progress) }
    }

    override fun onError() {
        runOnView { showDownloadButton() }
    }

    @Suppress("DEPRECATION")
    fun startDownload() {
        val info = updateInfo
        if (info == null) {
            onError()
            return
        }
        val context = SyretorApplication.context
        // Below API 23 the service is looked up by its name
        val manager: ConnectivityManager? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.getSystemService(ConnectivityManager::class.java)
        } else {
            val serviceName = LegacyServiceMap.serviceNames[ConnectivityManager::class.java]
                ?: throw Exception("${ConnectivityManager::class.java} not found")
            context.getSystemService(serviceName) as ConnectivityManager?
        }
        // Stays false when no manager is available, which sends the flow to onError. From API 23,
        // any capabilities object for the active network counts as connected, without checking
        // specific capabilities.
        var connected = false
        if (manager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val activeNetworkInfo = manager.activeNetworkInfo
                connected = activeNetworkInfo != null && activeNetworkInfo.isConnected
            } else {
                val activeNetwork = manager.activeNetwork
                if (activeNetwork != null) {
                    connected = manager.getNetworkCapabilities(activeNetwork) != null
                }
            }
        }
        if (connected) {
            dismissDialog()
            // The apk is stored in a directory named after its md5, replacing any earlier file
            val dir = File(DownloadConfig.getInstance().cacheDir, info.md5)
            val baseDir = File(DownloadConfig.getInstance().cacheDir, "").canonicalFile
            // Rejects an md5 that would resolve outside the cache directory, such as one
            // containing a separator or "..", by requiring the resolved folder's parent to be
            // exactly the cache root.
            if (dir.canonicalFile.parentFile != baseDir) {
                onError()
                return
            }
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val apkFile = File(dir.absolutePath, "get_insta.apk")
            if (apkFile.exists()) {
                apkFile.delete()
            }
            apkFile.createNewFile()
            Logger.log("appDownloadUrl", "info.appDownloadUrl: ${info.downloadUrl} appMd5: ${info.md5}")
            val task = DownloadTask(info.downloadUrl)
            task.downloadFile = apkFile
            task.listener = DownloadCallback(this, info)
            task.execute()
        } else {
            onError()
        }
    }

    fun openDownloadedApk() {
        val info = updateInfo
        if (info != null) {
            // An empty localPath means no downloaded file is recorded, so nothing is launched.
            if (info.localPath.length > 0) {
                val localPath = info.localPath
                val file = File(localPath)
                var uri = Uri.fromFile(file)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                        GetInstaInstaller.getContext(),
                        GetInstaInstaller.getContext().packageName + ".fileprovider",
                        file
                    )
                    //firstly need to add FLAG_GRANT_READ_URI_PERMISSION after the flags you want to set
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                //then set data and type
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                GetInstaInstaller.getContext().startActivity(intent)
                runOnView { resetInstallButton() }
            }
        }
    }

    fun dismissDialog() {
        runOnView { showProgressLayout() }
    }
}
