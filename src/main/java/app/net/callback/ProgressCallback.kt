/*
 * Request listener that also gets the bytes received against the expected total.
 */
package app.net.callback

import app.framework.task.listener.RequestListener

interface ProgressCallback : RequestListener<Any> {
  fun onProgress(current: Long, total: Long)
}
