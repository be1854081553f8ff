/*
 * Runs MainActivity against a MockWebServer for one DownloadInfo and watches the download button
 * and the activities the app starts. A download writes the reply to cacheDir/<md5>/get_insta.apk,
 * shows 100%, and opens the package installer through the app's fileprovider. No network or a
 * failed reply leaves a Download button that tries again. An APK already cached under its own MD5
 * opens with no request; an md5 that leads outside the cache folder is refused. Coming back with
 * the package installed launches that app and closes the screen.
 */
package com.belvonor.installer.main.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import app.download.config.DownloadConfig
import app.download.model.DownloadInfo
import com.techyoup.installer.R
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.idleUntil
import testsupport.routeTo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The bytes count upward and wrap around, so a truncated or reordered copy would not match.
     */
    private val apk = ByteArray(50_000) { it.toByte() }
    /**
     * Declared as a getter, so every enqueue gets its own response with its own buffer.
     */
    private val apkReply get() = MockResponse().setBody(Buffer().write(apk))

    /** Starts the main screen for info as WelcomeCallback does. */
    private fun start(info: DownloadInfo) = Robolectric.buildActivity(
        MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("download_info", info)
    ).setup()

    /**
     * An empty localPath matches what loading gives an entry that has no valid cached file.
     */
    private fun info(md5: String = "m1", localPath: String = "") = DownloadInfo(
        appName = "A", appVersion = "1", pkgName = "com.example.a", md5 = md5,
        downloadUrl = "https://downloads.example/a.apk", localPath = localPath
    )

    /**
     * True only when the download button is visible and labelled with the given string resource.
     */
    private fun MainActivity.shows(text: Int) =
        mViewContainer.downloadButton.run { visibility == View.VISIBLE && this.text == getString(text) }

    /**
     * Takes the next started activity and checks it: an ACTION_VIEW of an APK, from the app's
     * fileprovider authority, with read permission granted, and with content equal to apk.
     */
    private fun assertInstallerOpened() {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("${app.packageName}.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, app.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Before
    fun setUp() = routeTo(server)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun downloadShowsProgressStoresApkAndOpensInstaller() {
        server.enqueue(apkReply)
        val activity = start(info()).get()
        // The download does not finish on the main looper alone, so the test polls until the
        // button reads Install.
        idleUntil { activity.shows(R.string.install) }
        // Only the path is checked, because routeTo rewrites the scheme, host and port to point at
        // the mock server.
        assertEquals("/a.apk", server.takeRequest().path)
        assertEquals("100%", activity.mViewContainer.progressText.text.toString())
        // The file is stored in a folder named after the md5, which is m1 here.
        assertArrayEquals(apk, File(DownloadConfig.getInstance().cacheDir, "m1/get_insta.apk").readBytes())
        assertInstallerOpened()
    }

    @Test
    fun noNetworkAndFailedDownloadShowDownloadButtonThatRetries() {
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With the default network inactive, the screen makes no request and offers Download.
        network.setDefaultNetworkActive(false)
        val activity = start(info()).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shows(R.string.download))
        network.setDefaultNetworkActive(true)
        server.enqueue(MockResponse().setResponseCode(500))
        activity.mViewContainer.downloadButton.performClick()
        // The 500 reply fails this attempt, and the button goes back to Download for another
        // click.
        idleUntil { server.requestCount == 1 && activity.shows(R.string.download) }
        server.enqueue(apkReply)
        activity.mViewContainer.downloadButton.performClick()
        idleUntil { activity.shows(R.string.install) }
    }

    @Test
    fun cachedApkOpensInstallerWithoutRequest() {
        // The APK's MD5 in lowercase hex, two digits per byte.
        val md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) }
        val entry = { sum: String -> """{"app_name":"A","app_version":"1","app_version_code":1,"app_pkg_name":"p",
            "app_md5":"$sum","app_icon_url":"","app_desc":"","app_download_url":"https://downloads.example/a.apk"}""" }
        // The same APK under a folder whose name is not its MD5 does not count
        val (file) = listOf(md5, "bad").map {
            // Writes the same bytes under the real MD5 folder and under "bad". Destructuring keeps
            // the first file only.
            File(DownloadConfig.getInstance().cacheDir, "$it/get_insta.apk").apply { parentFile!!.mkdirs(); writeBytes(apk) }
        }
        DownloadConfig.getInstance().saveConfigInfo("""{"list":[${entry(md5)},${entry("bad")}]}""")
        // Loading checks each entry's folder. The entry whose MD5 matches gets that file as
        // localPath; "bad" is left with an empty path.
        val (info, bad) = DownloadConfig.getInstance().loadDownloadInfos()
        assertEquals("", bad.localPath)
        assertEquals(file.absolutePath, info.localPath)
        val activity = start(info).get()
        shadowOf(Looper.getMainLooper()).idle()
        // The installer opens on start and again on a click, and the server never sees a request.
        assertInstallerOpened()
        assertTrue(activity.shows(R.string.install))
        activity.mViewContainer.downloadButton.performClick()
        assertInstallerOpened()
        assertEquals(0, server.requestCount)
    }

    @Test
    fun md5LeavingDownloadFolderFailsWithoutWriting() {
        // An md5 of "../x" would name a folder outside cacheDir. The screen shows Download,
        // creates nothing there, and sends no request.
        val activity = start(info(md5 = "../x")).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shows(R.string.download))
        assertFalse(File(DownloadConfig.getInstance().cacheDir, "../x").exists())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun backFromInstallerLaunchesInstalledAppAndCloses() {
        // The first download attempt fails, so the screen stays open instead of moving on.
        server.enqueue(MockResponse().setResponseCode(500))
        val controller = start(info())
        assertFalse(controller.get().isFinishing)
        val packages = shadowOf(app.packageManager)
        // Installs com.example.a with a launcher activity, so the app has something to launch.
        packages.installPackage(PackageInfo().apply { packageName = "com.example.a" })
        val launcher = ComponentName("com.example.a", "com.example.a.Main")
        packages.addActivityIfNotPresent(launcher)
        packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        // Pausing and then resuming stands in for the user returning from the installer.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        assertTrue(controller.get().isFinishing)
    }
}
