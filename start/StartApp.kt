/*
 * The start command (README, "Start"): runs the app as its users do, under Robolectric, against the
 * stand-in server of stubs/. It plays the device: routes the app's HTTP client, opens the screens the
 * app starts, installs the package it is handed, and prints and saves (target/start/) each screen.
 */
package start

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View.MeasureSpec
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import app.download.model.DownloadInfo
import com.belvonor.installer.main.ui.MainActivity
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.InstallerServer
import testsupport.routeTo

/**
 * Drives the app under Robolectric with native graphics, so that drawing a view in shot() produces
 * real pixels; each run saves its server files and numbered screenshots under target/start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val out = File("target/start")
    /**
     * Counts the saved screenshots, so each file name gets the next number.
     */
    private var shots = 0
    /**
     * The last screen description printed; report() compares against it so that only changes are
     * printed and saved.
     */
    private var last = ""

    @Test
    fun start() {
        // The sample package must be written before the server is built, because the server lists
        // and serves this folder's files.
        val files = File(out, "server").apply { mkdirs() }
        sampleApk(files)
        val stub = InstallerServer(files)
        routeTo(stub.server)
        launch()
        println("== the user removes $PKG and opens the installer again")
        // Removes the package that install() added in the first launch, so the second launch sees
        // a device without it.
        shadowOf(app.packageManager).removePackage(PKG)
        launch()
        stub.server.shutdown()
    }

    private fun launch() {
        // This is null when the app has no launcher activity, and the !! then throws.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("== launch ${launcher.component!!.className}")
        var screen = open(launcher)
        while (true) {
            // A null result means the screen closed, which ends this launch.
            val next = run(screen.get()) ?: return
            when {
                next.action == Intent.ACTION_VIEW -> {
                    install(next)
                    screen.pause().stop().restart().resume()
                }
                // Intents for the app's own activities open a new screen, which replaces the
                // current one in the loop; intents for other packages are only printed.
                next.component?.packageName == app.packageName -> screen = open(next)
                else -> println("launcher: starts ${next.component!!.flattenToShortString()}")
            }
        }
    }

    private fun open(intent: Intent): ActivityController<out Activity> {
        intent.getParcelableExtra<DownloadInfo>("download_info")?.let {
            println("  download_info '${it.appName}' md5 ${it.md5}, cached APK: ${it.localPath.ifEmpty { "none" }}")
        }
        // asSubclass throws if the named class is not an Activity.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val screen = Robolectric.buildActivity(cls, intent).create()
        val a = screen.get()
        // Resetting this makes the new screen's first state always print and save.
        last = ""
        // The download's progress may arrive while the screen is still being made visible.
        if (a is MainActivity) a.mViewContainer.progressText.doAfterTextChanged { report(a) }
        report(a)
        return screen.start().postCreate(null).resume().visible()
    }

    // Runs the main looper, reporting the screen, until the screen starts an activity or closes.
    private fun run(a: Activity): Intent? {
        val looper = shadowOf(Looper.getMainLooper())
        // The deadline is 20 seconds of wall-clock time; running out raises an error.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            report(a)
            // When the looper is idle, the loop sleeps 10 ms to give background work time to post
            // tasks; otherwise it runs one task, so the screen is reported after every task.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            // Started activities are checked before finishing, so a screen that starts another and
            // also closes returns that intent.
            shadowOf(app).nextStartedActivity?.let {
                println("  -> starts $it" + if (a.isFinishing) ", and closes" else "")
                return it
            }
            if (a.isFinishing) return null.also { println("  closes") }
        }
        error("timed out")
    }

    // Prints and saves what the screen shows when it has changed.
    private fun report(a: Activity) {
        val now = shows(a)
        if (now == last) return
        last = now
        println("  ${a.javaClass.simpleName}: $now")
        shot(a)
    }

    /**
     * Screens other than MainActivity get a fixed description; for MainActivity, the icon, button
     * and progress parts are added only when they are present or visible.
     */
    private fun shows(a: Activity): String = if (a !is MainActivity) "title '${a.title}', empty layout" else
        a.mViewContainer.run {
            "title '${a.titleBar.titleView?.text}', name '${appNameText.text}', version '${appVersionText.text}'" +
                (if (appIcon.drawable != null) ", icon" else "") +
                (if (downloadButton.isVisible) ", button '${downloadButton.text}'" else "") +
                (if (progressLayout.isVisible) ", progress ${progressText.text}" else "")
        }

    private fun shot(a: Activity) {
        val view = a.window.decorView
        val (w, h) = a.resources.displayMetrics.run { widthPixels to heightPixels }
        val exactly = { size: Int -> MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) }
        // Measuring and laying out with EXACTLY specs at the display size gives the picture the
        // screen's full size, even before the window has laid itself out.
        view.measure(exactly(w), exactly(h))
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // shots is incremented first, so the names run 01-MainActivity.png, 02-..., and so on.
        File(out, "%02d-%s.png".format(++shots, a.javaClass.simpleName)).outputStream()
            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // The device's installer: installs the package of the APK it is handed, with a launcher activity.
    private fun install(intent: Intent) {
        // Left open: closing a content stream fails on Java 17 unless java.io is opened to Robolectric.
        val zip = ZipInputStream(app.contentResolver.openInputStream(intent.data!!))
        // Skips entries until the manifest's entry; the stream then reads that entry's bytes.
        while (zip.nextEntry.name != "AndroidManifest.xml") continue
        // Takes the text between package=" and the next quote; for the manifest that sampleApk()
        // writes, this gives com.example.sample.
        val pkg = zip.readBytes().decodeToString().substringAfter("package=\"").substringBefore('"')
        println("installer: installs $pkg from ${intent.data} (${intent.type})")
        val pm = shadowOf(app.packageManager)
        val main = ComponentName(pkg, "$pkg.MainActivity")
        pm.addActivityIfNotPresent(main)
        // A MAIN and LAUNCHER filter makes the added activity the package's launch entry.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    // The served package: an APK-shaped zip, its descriptor and its icon.
    private fun sampleApk(dir: File) {
        ZipOutputStream(File(dir, "sample.apk").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"$PKG\"/>".toByteArray())
            zip.putNextEntry(ZipEntry("classes.dex"))
            // The fixed seed yields the same 40,000 bytes on every run, so the MD5 that the server
            // computes stays the same.
            zip.write(Random(1).nextBytes(40_000))
        }
        // This descriptor is what the server turns into the list entry for sample.apk, together
        // with its computed MD5 and its download and icon URLs.
        File(dir, "sample.apk.json").writeText("""{"app_name":"Sample","app_version":"1.2.0",""" +
            """"app_version_code":120,"app_pkg_name":"$PKG","app_desc":"A sample app"}""")
        // A 96 by 96 icon of a single color, served as sample.png.
        val icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(63, 81, 181)) }
        File(dir, "sample.png").outputStream().use { icon.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        const val PKG = "com.example.sample"
    }
}
