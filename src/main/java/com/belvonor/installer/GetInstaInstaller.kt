/*
 * Application subclass that fixes the channel to "web" with debug off, exposes its instance and
 * Context through lazily cached static getters, and hides navigation on windows below API 23.
 */
package com.belvonor.installer

import android.content.Context
import android.os.Build
import android.view.View
import android.view.Window
import com.syretor.android.framework.SyretorApplication

class GetInstaInstaller : SyretorApplication() {
    override val defaultChannel: String = "web"

    override val isDebug: Boolean = false

    companion object {
        /**
         * The cast runs once, on first access, and throws if the framework's instance is not this
         * class; the result is cached after that.
         */
        private val appLazy = lazy {
            SyretorApplication.instance as GetInstaInstaller
        }

        private val contextLazy = lazy<Context> {
            getInstance()
        }

        @JvmStatic
        fun getInstance(): GetInstaInstaller {
            return appLazy.value
        }

        @JvmStatic
        fun getContext(): Context {
            return contextLazy.value
        }
    }

    @Suppress("DEPRECATION")
    fun hideSystemUi(window: Window?) {
        // Only applied below API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && window != null) {
            val decorView = window.decorView ?: return
            // The new flags are ORed onto the current ones, so other visibility bits already set
            // are kept.
            window.decorView.systemUiVisibility =
                decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
