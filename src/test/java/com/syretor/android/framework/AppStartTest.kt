/*
 * Checks what application start leaves behind: CrashHandler as the default uncaught handler, the
 * channel web, and version code 1 stored in the app_config preferences. The stored version is
 * written later, not at once. ConfigInitializer compares its version with the stored one and calls
 * onUpgrade with the old version only when the new one is higher.
 */
package com.syretor.android.framework

import app.framework.CrashHandler
import app.framework.config.AppConfig
import app.framework.config.ConfigInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.idleUntil

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val prefs = SyretorApplication.context.getSharedPreferences("app_config", 0)

    @Test
    fun startInstallsCrashHandlerAndRecordsVersion() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        assertEquals("web", SyretorApplication.application.channel)
        // The version is written outside the test thread's view, so the test polls for it.
        idleUntil { prefs.getLong("version_code", -1) == 1L }
    }

    @Test
    fun onlyARisenVersionIsAnUpgrade() {
        // Waits for the start's own ConfigInitializer, so it cannot overwrite the values set
        // below.
        idleUntil { prefs.contains("version_code") }
        val upgrades = ArrayList<Long>()
        val listener = object : AppConfig.ApplicationListener {
            override fun onForeground() {}
            override fun onBackground() {}
            override fun onUpgrade(oldVersion: Long) { upgrades += oldVersion }
        }
        prefs.edit().clear().commit()
        // With no stored version, running with 3 does not count as an upgrade.
        ConfigInitializer(3, listener).run()
        prefs.edit().putLong("version_code", 2).commit()
        // Stored 2 and running 5 reports an upgrade from 2 and stores 5. A second run with 5
        // reports nothing, so only [2] is recorded.
        ConfigInitializer(5, listener).run()
        ConfigInitializer(5, listener).run()
        assertEquals(listOf(2L), upgrades)
        assertEquals(5L, prefs.getLong("version_code", -1))
    }
}
