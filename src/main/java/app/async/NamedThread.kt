/*
 * Names each thread dmT-N, with N counting up from 1.
 */
package app.async

import java.util.concurrent.atomic.AtomicInteger

open class NamedThread(target: Runnable) : Thread(
  target, "dmT-" + THREAD_COUNTER.getAndIncrement()
) {
  companion object {
    val THREAD_COUNTER = AtomicInteger(1)
  }
}
