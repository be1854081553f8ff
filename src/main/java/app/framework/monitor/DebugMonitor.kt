package app.framework.monitor

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Debug-build monitor. Nothing in this program starts it, so it holds nothing to release.
 */
class DebugMonitor private constructor() {
    val running = AtomicBoolean(false)

    fun release() {
    }

    companion object {
        private val monitor by lazy { DebugMonitor() }

        @JvmStatic
        fun getInstance(): DebugMonitor = monitor
    }
}
