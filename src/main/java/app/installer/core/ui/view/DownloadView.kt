/*
 * What the download screen offers its presenter: app info, download and install buttons, progress,
 * and a fading close.
 */
package app.installer.core.ui.view

import app.download.model.DownloadInfo
import app.framework.ui.BaseCallback

interface DownloadView : BaseCallback {
    fun showAppInfo(info: DownloadInfo)
    fun showInstallButton()
    fun updateProgress(progress: Int)
    fun resetInstallButton()
    fun closeWithFade()
    fun showDownloadButton()
    fun showProgressLayout()
}
