package app.async

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.SoftReference

object MessageHub {
  val handler = object : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
      // Every message goes to every live callback on the main thread; cleared references are
      // skipped but stay in the list.
      synchronized(callbacks) {
        for (item in callbacks) {
          val callback = item.get() ?: continue
          callback.handleMessage(msg)
        }
      }
    }
  }
  /**
   * Soft references let callbacks be collected under memory pressure, so registrants must hold
   * them strongly.
   */
  val callbacks = ArrayList<SoftReference<Callback>>()

  /**
   * add a callback.
   */
  fun addCallback(callback: Callback): Boolean {
    synchronized(callbacks) {
      return callbacks.add(SoftReference(callback))
    }
  }

  /**
   * add a task to wait for calling.
   * @param block A lambda fun.
   */
  fun post(block: () -> Unit): Boolean {
    // Runs block on the main thread; returns false if the looper is exiting.
    return handler.post(FunctionRunnable(block))
  }

  /**
   * Interface definition for a callback to be invoked when handled message.
   */
  interface Callback {
    /**
     * callback when handled message.
     * @param msg Handled message.
     */
    fun handleMessage(msg: Message)
  }
}
