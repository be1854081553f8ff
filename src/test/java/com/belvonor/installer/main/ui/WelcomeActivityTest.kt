/*
 * Starts WelcomeActivity as the launcher would and checks which DownloadInfo it passes to
 * MainActivity. On a fresh start it requests the config with channel web, stores the list, opens
 * the first entry and finishes. A list fetched 11 h earlier is reused without a request. A refused
 * connection, or a reply whose status is not ok, falls back to a built-in list whose first entry
 * is named GetInsta.
 */
package com.belvonor.installer.main.ui

import android.content.Intent
import android.view.ViewGroup
import app.download.config.DownloadConfig
import app.download.model.DownloadInfo
import com.belvonor.installer.GetInstaInstaller
import com.techyoup.installer.R
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.idleUntil
import testsupport.routeTo

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    private val server = MockWebServer()

    /**
     * One complete list entry with the given app_name.
     */
    private fun entry(name: String) = """{"app_name":"$name","app_version":"1","app_version_code":1,
        "app_pkg_name":"p","app_md5":"m","app_icon_url":"","app_desc":"","app_download_url":"u"}"""

    /** Starts the welcome screen as the launcher does; returns it and the screen it opened. */
    private fun welcome(): Pair<WelcomeActivity, Intent> {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        var started: Intent? = null
        // Polls until the screen starts an activity, and keeps that intent.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        return activity to started!!
    }

    private val Intent.name get() = getParcelableExtra<DownloadInfo>("download_info")!!.appName

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun freshStartRequestsConfigStoresItAndOpensFirstEntry() {
        routeTo(server)
        // The reply puts the list inside "config" next to status "ok".
        server.enqueue(MockResponse().setBody("""{"status":"ok","config":{"list":[${entry("a")},${entry("b")}]}}"""))
        val (activity, intent) = welcome()
        assertTrue(activity.application is GetInstaInstaller)
        assertEquals(R.style.AppTheme, activity.applicationInfo.theme)
        assertSame(activity.mViewContainer.root, activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertEquals("web", server.takeRequest().requestUrl!!.queryParameter("channel"))
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("a", intent.name)
        assertEquals(listOf("a", "b"), DownloadConfig.getInstance().loadDownloadInfos().map { it.appName })
        assertTrue(activity.isFinishing)
        // Fetched 11 h ago: the stored list, without a request
        DownloadConfig.getInstance().putLong("last_download_time", System.currentTimeMillis() - 11 * 3600_000)
        assertEquals("a", welcome().second.name)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun failedConnectionAndNonOkReplyFallBackToBuiltInList() {
        // A server that was started and then shut down leaves a port that refuses connections.
        routeTo(MockWebServer().apply { start(); shutdown() })
        assertEquals("GetInsta", welcome().second.name)
        routeTo(server)
        server.enqueue(MockResponse().setBody("""{"status":"fail"}"""))
        assertEquals("GetInsta", welcome().second.name)
        // Only the "fail" reply ever reached this server.
        assertEquals(1, server.requestCount)
    }
}
