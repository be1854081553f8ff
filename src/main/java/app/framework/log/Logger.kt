package app.framework.log

import android.util.Log

/**
 * Logcat output, on only while enabled (a debug application). saveLog always writes its file.
 */
object Logger {
    @Volatile
    var enabled = false

    val logWriter: LogWriter
        get() = LogWriter

    fun log(tag: String, msg: String) {
        if (enabled) Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        if (enabled) Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        if (enabled) Log.w(tag, msg)
    }

    fun d(msg: String) {
        if (enabled) Log.d(logWriter.getStackInfo(4, "Logger"), msg)
    }

    /**
     * Queues text for log/<type>.log under the storage dir; LogFlushTask writes it.
     */
    fun saveLog(text: String, type: String, time: Long) {
        logWriter.pending.add(type to LogFormatter.format(logWriter.formatTime(time), text, ""))
    }

    fun getStackTraceString(e: Throwable): String = logWriter.formatThrowable(e)
}
