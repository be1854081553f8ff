package app.framework.config

import app.framework.prefs.BasePreferences

/**
 * Keeps the version code of the last start in preferences. When the app has been upgraded since,
 * the listener gets the old version code before the new one is stored.
 */
class ConfigInitializer(
    private val versionCode: Long,
    private val listener: AppConfig.ApplicationListener
) : Runnable {
    override fun run() {
        val preferences = BasePreferences("app_config")
        // -1 means no version has been recorded yet, so a first install is no upgrade.
        val oldVersion = preferences.sharedPreferences.getLong("version_code", -1L)
        if (oldVersion != -1L && oldVersion < versionCode) {
            listener.onUpgrade(oldVersion)
        }
        preferences.putLong("version_code", versionCode)
    }
}
