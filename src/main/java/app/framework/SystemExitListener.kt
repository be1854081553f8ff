/*
 * Turns the application's onReceive reference into a two-argument function: invoke ignores the
 * context and passes only the intent to the bound application's handleSystemAction.
 */
package app.framework

import android.content.Context
import android.content.Intent
import com.syretor.android.framework.SyretorApplication
import kotlin.jvm.internal.FunctionReferenceImpl

class SystemExitListener(application: SyretorApplication) :
    FunctionReferenceImpl(2, application, SyretorApplication::class.java, "onReceive", "onReceive(Landroid/content/Context;Landroid/content/Intent;)V", 0),
    Function2<Context, Intent, Any?> {
    override fun invoke(context: Context, intent: Intent) {
        (this.receiver as SyretorApplication).handleSystemAction(intent)
    }
}
