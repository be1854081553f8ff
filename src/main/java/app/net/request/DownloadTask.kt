/*
 * Download request: the outcome goes to the listener, and parseResponse's return value holds only
 * the response code.
 */
package app.net.request

import app.framework.task.TaskError
import app.framework.task.impl.ThrowableError
import app.net.callback.ProgressCallback
import app.util.readBlocks
import java.io.File
import java.io.IOException
import okhttp3.Response

/**
 * Streams the body into downloadFile, reporting progress; the result is the file.
 */
class DownloadTask(url: String) : BaseHttpRequest<ProgressCallback, Any>(url, "DOWNLOAD") {
  var downloadFile: File? = null

  override fun parseResponse(response: Response, isRetry: Boolean): TaskError {
    val result = TaskError(response.code, null)
    try {
      response.use {
        // A missing target file, a failed status, a missing body, or any read or write error each
        // ends as a ThrowableError sent to the listener.
        val file = downloadFile ?: throw IOException("no download file")
        val body = it.body
        if (!it.isSuccessful || body == null) {
          throw IOException("HTTP ${it.code}")
        }
        // OkHttp gives -1 when the length is unknown. Example: reads of 8192, 8192 and 3616 bytes
        // from a 20000-byte body report 8192, 16384 and 20000 of 20000.
        val total = body.contentLength()
        var current = 0L
        file.outputStream().use { output ->
          body.byteStream().use { input ->
            input.readBlocks { buffer, length ->
              output.write(buffer, 0, length)
              current += length
              listener?.onProgress(current, total)
            }
          }
        }
        notifySuccess(file)
      }
    } catch (e: IOException) {
      notifyError(ThrowableError(e))
    }
    return result
  }
}
