/*
 * Hands system broadcasts to the message manager's listeners for the intent's action, but only
 * while the manager is enabled.
 */
package app.framework.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.framework.registry.ReceiverRegistry
import com.syretor.android.framework.message.SyretorMessageManager

/**
 * Hands each intent to the manager's listeners of its action.
 */
class ActionBroadcastReceiver(private val manager: SyretorMessageManager) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!manager.enabled) {
            return
        }
        // Copies the list under the registry lock, so listeners run outside it and may register or
        // unregister without disturbing this loop.
        val listeners = synchronized(ReceiverRegistry.RECEIVERS) {
            ReceiverRegistry.RECEIVERS[intent.action]?.toList()
        } ?: return
        for (listener in listeners) {
            listener(context, intent)
        }
    }
}
