/*
 * GET request that reads the whole body into a TaskError and reports it to the listener.
 */
package app.net.request

import app.framework.task.TaskError
import app.framework.task.impl.ThrowableError
import app.framework.task.listener.RequestListener
import java.io.IOException
import okhttp3.Response

/**
 * GET whose result is the response (code and body); a non-2xx code is an error.
 */
class HttpGetRequest(url: String) : BaseHttpRequest<RequestListener<Any?>, Any?>(url, "GET") {
  override fun parseResponse(response: Response, isRetry: Boolean): TaskError {
    val result = try {
      // The body is read in full before use closes the response. A failed read gives a
      // ThrowableError with code -1.
      response.use { TaskError(it.code, it.body?.bytes()) }
    } catch (e: IOException) {
      ThrowableError(e)
    }
    when {
      result is ThrowableError -> notifyError(result)
      // Example: status 404 reports an error whose message is HTTP 404, and the body stays only in
      // the returned value.
      response.isSuccessful -> notifySuccess(result)
      else -> notifyError(ThrowableError(IOException("HTTP ${result.code}")))
    }
    return result
  }
}
