/*
 * Helpers behind Logger: the queue that saveLog fills and LogFlushTask drains, log file paths
 * under the storage dir, and text for times, throwables, stack frames and the channel.
 */
package app.framework.log

import app.file.digest.StorageUtils
import com.syretor.android.framework.SyretorApplication
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

object LogWriter {
    @Volatile
    var enabled = false

    /**
     * Log type and text that saveLog queued for LogFlushTask.
     */
    val pending = ConcurrentLinkedQueue<Pair<String, String>>()

    /**
     * The tag followed by the class, method and line of the stack frame at depth.
     */
    fun getStackInfo(depth: Int, tag: String): String {
        val element = Thread.currentThread().stackTrace.getOrNull(depth) ?: return tag
        return "$tag[${element.className.substringAfterLast('.')}.${element.methodName}:${element.lineNumber}]"
    }

    fun getFile(dir: String, name: String, onlyInternal: Boolean): File {
        // Creates the folder on demand, so callers can write the returned file directly.
        val folder = File(StorageUtils.getStorageDir(onlyInternal), dir)
        folder.mkdirs()
        return File(folder, name)
    }

    fun formatTime(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(ms))

    fun formatThrowable(t: Throwable): String {
        val writer = StringWriter()
        t.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }

    /**
     * The channel and its extras.
     */
    fun getExtraInfo(): String {
        val application = SyretorApplication.application
        val channel = application.channel
        // Example: channel gp with extra src=ad gives channel=gp, src=ad; with no extras it gives
        // just channel=gp.
        val extras = application.channelExtras.orEmpty().entries.joinToString("") { ", ${it.key}=${it.value}" }
        return "channel=$channel$extras"
    }
}
