/*
 * Delivers in-app intents later: sendBroadcast copies the records for the action and posts their
 * onReceive calls through MessageHub.
 */
package app.framework.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.async.MessageHub

/**
 * In-app broadcasts: each intent goes, on the main thread, to the receivers of its action.
 */
class AppBroadcastManager(val context: Context) {
    val receivers = HashMap<BroadcastReceiver, ArrayList<IntentFilter>>()
    val actions = HashMap<String, ArrayList<ReceiverRecord>>()

    fun sendBroadcast(intent: Intent): Boolean {
        // The copy is taken at send time, so records added afterwards miss this intent. No entry
        // for the action returns false, while an empty list still returns true.
        val records = synchronized(receivers) {
            actions[intent.action]?.toList()
        } ?: return false
        MessageHub.post {
            for (record in records) {
                record.receiver.onReceive(context, intent)
            }
        }
        return true
    }

    class ReceiverRecord(val filter: IntentFilter, val receiver: BroadcastReceiver)
}
