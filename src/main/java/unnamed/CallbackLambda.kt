package unnamed

import app.framework.core.action.ActionTarget
import kotlin.jvm.internal.Lambda

// Shared lambda body: the selector picks which callback of the target is run.
class CallbackLambda(
        @JvmField val selector: Int,
        @JvmField val target: Any?
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        // Any selector other than 0 or 1 throws NullPointerException instead of doing nothing.
        when (selector) {
            // The cast throws unless target is an ActionTarget.
            0 -> (target as ActionTarget).handlePrimary()
            1 -> (target as ActionTarget).handleSecondary()
            else -> throw NullPointerException()
        }
    }
}
