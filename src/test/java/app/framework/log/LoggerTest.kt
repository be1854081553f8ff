/*
 * Checks that Logger's d, i, w and log calls print nothing to the Android log in this build, while
 * saveLog still writes its text to log/event.log under the storage directory.
 */
package app.framework.log

import app.file.digest.StorageUtils
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testsupport.idleUntil

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    @Test
    fun releaseWritesOnlySavedLogs() {
        Logger.d("quiet")
        Logger.i("t", "quiet")
        Logger.w("t", "quiet")
        Logger.log("t", "quiet")
        Logger.saveLog("saved text", "event", 0)
        val file = File(StorageUtils.getStorageDir(), "log/event.log")
        // The write does not finish inside saveLog, so the test polls until the file holds the
        // text.
        idleUntil { file.exists() && file.readText().contains("saved text") }
        // The quiet calls are made before the save, so by the time the file is written any output
        // from them would already be in ShadowLog.
        assertTrue(ShadowLog.getLogs().none { it.msg == "quiet" })
    }
}
