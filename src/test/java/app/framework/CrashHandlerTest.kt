/*
 * Throws uncaught exceptions on worker threads and reads the crash log that the installed handler
 * writes under the storage directory. The package is given a signature and the application a
 * default handler first. The test then checks four things: the log holds one device header for
 * both crashes, the two crashes appear in order with the expected tag after each message, a frame
 * from this test and the channel are logged, and both throwables are handed on unchanged.
 */
package app.framework

import android.content.pm.Signature
import app.file.digest.StorageUtils
import com.syretor.android.framework.SyretorApplication
import java.io.File
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    @Test
    fun crashesAreAppendedToCrashLogAndHandedOn() {
        val app = SyretorApplication.application
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("abcd"))
        // Collects what the crash handler passes on to the application's default handler.
        val handed = ArrayList<Throwable>()
        app.defaultExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> handed += e }
        val crashes = listOf(IllegalStateException("boom"), InvocationTargetException(Error("inner")))
        // Joining each thread makes sure both crashes are logged and handed on before the log is
        // read.
        for (e in crashes) Thread { throw e }.apply { start(); join() }

        val log = File(StorageUtils.getStorageDir(), "log/crash.log").readText()
        val tag = "(7838496fd0586421bbb500bb6f472f13)"
        // Splitting on "Brand: " gives one more piece than there are headers, so this asserts
        // exactly one header.
        assertEquals(1, log.split("Brand: ").size - 1)
        // The InvocationTargetException must appear as its inner Error, after the first crash. A
        // missing line gives indexOf -1, and the assertion fails.
        assertTrue(log.indexOf("IllegalStateException: boom$tag") < log.indexOf("java.lang.Error: inner$tag"))
        assertTrue(log.contains("at app.framework.CrashHandlerTest"))
        assertTrue(log.contains("channel=web"))
        assertEquals(crashes, handed)
    }
}
