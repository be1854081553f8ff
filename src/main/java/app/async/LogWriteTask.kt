/*
 * Carries out one queued log operation on the FileLogger's shared channels, entries and pool.
 * Action 0 appends a formatted record through a channel cached per file path, records the entry as
 * that path's latest and posts it to MessageHub's handler later. Other actions close the path's
 * channel if this entry is still the latest, then return the entry to the pool.
 */
package app.async

import app.framework.log.FileLogger
import app.framework.log.FileLogger.LogEntry
import app.framework.log.LogFormatter
import com.syretor.android.framework.utils.DeviceUtils
import java.io.FileOutputStream
import java.nio.ByteBuffer

class LogWriteTask(val logger: LoggerBase, val task: Any) : Runnable {
  override fun run() {
    (logger as FileLogger).apply {
      val logEntry = task as LogEntry

      val path = logEntry.logFile.absolutePath
      if (logEntry.action == 0) {
        val logFile = logEntry.logFile
        // Missing parent directories are created first, otherwise opening the stream below fails
        // and the record is lost.
        logFile.parentFile?.takeIf {
          !it.exists()
        }?.mkdirs()

        // only keep appending to an existing file smaller than 2 MiB
        val canAppend = logEntry.append && logFile.exists() && logFile.length().let {
          // Example: a 0-byte file, or one of 2,097,152 bytes or more, is restarted.
          it >= 1L && it < 2048L * 1024L
        }
        if (!canAppend) {
          // Drop the cached channel before deleting so the next write opens a stream on the new
          // file.
          channels.remove(logFile.absolutePath)?.runCatching { this.close() }
          logFile.delete()
        }

        try {
          var channel = channels[logFile.absolutePath]
          if (channel == null) {
            channel = FileOutputStream(logFile, true).channel
            channels[logFile.absolutePath] = channel
          }
          StringBuilder().apply {
            // Only a restarted file begins with the device-info header.
            if (!canAppend) {
              append("${DeviceUtils.getDeviceInfo()}")
              append("--------------------------------\r\n\r\n")
            }
            append(
              LogFormatter.format(
                logEntry.level,
                logEntry.time, logEntry.pid, logEntry.tid,
                "${logEntry.className}-${logEntry.methodName}", "LoggerWriter"
              )
            )
          }.toString().toByteArray().also {
            channel.write(ByteBuffer.wrap(it))
          }
          // Each record is forced to storage, metadata included.
          channel.force(true)
        } catch (_: Exception) {
        }
        // Write failures are swallowed above, so the entry is recorded and the message posted
        // either way; 8 * 1250 ms is 10,000 ms.
        entries[path] = logEntry
        MessageHub.handler.obtainMessage(
          7902305, logEntry
        ).also {
          MessageHub.handler.sendMessageDelayed(it, 8 * 1250L)
        }
      } else {
        if (entries[path] == logEntry) {
          channels.remove(path)?.runCatching { this.close() }
        }
        // Pushes the entry onto the head of the pool's linked list under the LogEntry class lock.
        synchronized(LogEntry::class.java) {
          logEntry.next = pool
          pool = logEntry
        }
      }
    }
  }
}
