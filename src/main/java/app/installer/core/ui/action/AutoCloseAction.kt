/*
 * Screen step that closes the download view with a fade.
 */
package app.installer.core.ui.action

import app.installer.core.ui.view.DownloadView

object AutoCloseAction : (DownloadView) -> Unit {
    override fun invoke(view: DownloadView) {
        view.closeWithFade()
    }
}
