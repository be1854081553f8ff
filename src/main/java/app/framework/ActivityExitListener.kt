package app.framework

import android.content.Context
import android.content.Intent
import com.syretor.android.framework.SyretorApplication
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Behaves like SystemExitListener: the context is dropped and the intent goes to handleSystemAction.
 */
class ActivityExitListener(application: SyretorApplication) :
    FunctionReferenceImpl(2, application, SyretorApplication::class.java, "onReceive", "onReceive(Landroid/content/Context;Landroid/content/Intent;)V", 0),
    Function2<Context, Intent, Any?> {
    /**
     * The receiver is the application given at construction, so the cast always holds.
     */
    override fun invoke(context: Context, intent: Intent) {
        (this.receiver as SyretorApplication).handleSystemAction(intent)
    }
}
