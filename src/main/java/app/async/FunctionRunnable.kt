/*
 * Wraps a no-argument lambda in a Runnable that invokes it.
 */
package app.async

class FunctionRunnable(val block: () -> Unit) : Runnable {
  override fun run() {
    this.block()
  }
}
