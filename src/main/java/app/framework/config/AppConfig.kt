/*
 * App state callbacks: foreground, background, and upgrade with the old version code.
 */
package app.framework.config

object AppConfig {
    /**
     * 应用状态回调
     */
    interface ApplicationListener {
        fun onForeground()
        fun onBackground()
        fun onUpgrade(oldVersion: Long)
    }
}
