/*
 * Shows the app offered for download and drives its download and install through MainPresenter.
 * onCreate reads a DownloadInfo from the "download_info" intent extra, stores it in the
 * presenter's updateInfo and dispatches DownloadViewStateAction. The DownloadView methods switch
 * the screen between the download button, the progress bar and the install button. A button click
 * either starts the download or opens the saved APK in the system installer. Each onResume
 * launches the target app and dispatches AutoCloseAction once its package is installed.
 */
package com.belvonor.installer.main.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.belvonor.installer.GetInstaInstaller
import com.belvonor.installer.databinding.ActivityMainBinding
import com.belvonor.installer.main.presenter.MainPresenter
import com.insfollow.getinsta.BaseMVPActivity
import com.techyoup.installer.R

import app.download.model.DownloadInfo
import app.installer.core.ui.action.AutoCloseAction
import app.installer.core.ui.action.AutoStartAction
import app.installer.core.ui.action.DownloadViewStateAction
import app.installer.core.ui.view.DownloadView
import app.install.util.AppUtils

import java.io.File

class MainActivity : BaseMVPActivity<ActivityMainBinding, MainPresenter>(), DownloadView {

    companion object {
        const val defaultIndex = 0
    }

    @SuppressLint("SetTextI18n")
    override fun showAppInfo(info: DownloadInfo) {
        // Glide loads the icon asynchronously and ties the request to this activity's lifecycle.
        Glide.with(this)
            .load(info.iconUrl)
            .into(mViewContainer.appIcon)
        mViewContainer.appNameText.text=info.appName
        // The version is shown with a "V" prefix, so an appVersion of 2.1 displays as "V2.1".
        mViewContainer.appVersionText.text="V${info.appVersion}"
        mViewContainer.appLayout.visibility=View.VISIBLE

        // Nothing downloaded yet: fetch the APK, otherwise offer the local file
        if (info.localPath.isEmpty()) {
            presenter.startDownload()
        }else{
            presenter.openDownloadedApk()
        }
    }

    /**
     * Uses the same layout as resetInstallButton, but also asks the presenter to open the
     * downloaded APK straight away.
     */
    override fun showInstallButton() {
        mViewContainer.downloadButton.visibility=View.VISIBLE
        mViewContainer.downloadButton.text=getString(R.string.install)
        mViewContainer.progressLayout.visibility=View.GONE
        presenter.openDownloadedApk()
    }

    @SuppressLint("SetTextI18n")
    override fun updateProgress(progress: Int) {
        // The bar and the label get the same number, so a progress of 42 shows the bar at 42 and
        // the text "42%".
        mViewContainer.downloadProgress.progress=progress
        mViewContainer.progressText.text="$progress%"

    }

    override fun resetInstallButton() {
        mViewContainer.downloadButton.visibility=View.VISIBLE
        mViewContainer.downloadButton.text=getString(R.string.install)
        mViewContainer.progressLayout.visibility=View.GONE
    }

    override fun closeWithFade() {
        // overridePendingTransition is called right after finish so that the fade applies to this
        // activity closing.
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }


    override fun showDownloadButton() {
        mViewContainer.downloadButton.visibility=View.VISIBLE
        mViewContainer.downloadButton.text=getString(R.string.download)
        mViewContainer.progressLayout.visibility=View.GONE
    }


    override fun showProgressLayout() {
        mViewContainer.downloadButton.visibility=View.GONE
        mViewContainer.progressLayout.visibility=View.VISIBLE
        // Both the bar and the label are set back to zero, so a value from an earlier download is
        // not shown when a new one starts.
        mViewContainer.downloadProgress.progress=0
        mViewContainer.progressText.text="0%"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the title bar has no title view, no title is set.
        titleBar.titleView?.setText(R.string.main_title)

        mViewContainer.downloadButton.setOnClickListener {

            presenter.apply {
              // With no updateInfo the click does nothing.
              updateInfo?.let { info ->
                  if (info.localPath.isEmpty()) {
                      startDownload()
                  }else{
                      val file = File(info.localPath)
                      // Android 7.0+ only accepts a content URI for the APK
                      val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                          // FileProvider requires this authority, the package name plus
                          // ".fileprovider", to match a provider declared by the app.
                          FileProvider.getUriForFile(
                              GetInstaInstaller.getContext(),
                              GetInstaInstaller.getContext().packageName + ".fileprovider",
                              file
                          )
                      } else {
                          Uri.fromFile(file)
                      }
                      val i = Intent(Intent.ACTION_VIEW)
                      // NEW_TASK is needed because the intent is started from the application
                      // context and not from an activity.
                      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                      // The read grant lets the installer open the content URI it is given.
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) i.addFlags(
                          Intent.FLAG_GRANT_READ_URI_PERMISSION
                      )
                      i.setDataAndType(uri, "application/vnd.android.package-archive")
                      GetInstaInstaller.getContext().startActivity(i)
                      dispatchAction(action = AutoStartAction)
                  }
              }
            }
        }
        presenter.apply {
            // If the extra is missing, updateInfo is null, no action is dispatched and the app
            // info stays hidden.
            updateInfo=intent.getParcelableExtra("download_info")
            if (updateInfo != null) {
                dispatchAction(action = DownloadViewStateAction(this))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.apply {
            updateInfo?.let {
                // This check also runs when the user comes back from the installer, so a finished
                // install launches the app and closes this screen.
                if (AppUtils.isPackageInstalled(it.pkgName)){
                    AppUtils.launchApp(it)
                    dispatchAction(action = AutoCloseAction)
                }
            }
        }
    }
}
