/*
 * Background loop that appends queued log entries to one file per type, then sleeps, until its
 * thread is interrupted.
 */
package app.framework.log

/**
 * Writes what Logger.saveLog queued, every interval milliseconds.
 */
class LogFlushTask(private val interval: Int) : Runnable {
    override fun run() {
        while (true) {
            // Empties the queue before each sleep. An entry whose append fails has already been
            // polled and is lost.
            while (true) {
                val (type, text) = LogWriter.pending.poll() ?: break
                try {
                    LogWriter.getFile("log", "$type.log", false).appendText(text)
                } catch (ignore: Exception) {
                }
            }
            Thread.sleep(interval.toLong())
        }
    }
}
