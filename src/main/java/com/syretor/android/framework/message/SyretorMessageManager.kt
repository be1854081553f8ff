/*
 * Event hub: listeners register per action in the shared registry, which ActionBroadcastReceiver
 * reads while enabled is true. systemEventReceiver maps screen and dialog broadcasts to app
 * actions and resends them through broadcastManager when one is set.
 */
package com.syretor.android.framework.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.framework.broadcast.AppBroadcastManager
import app.framework.registry.ReceiverRegistry

/**
 * The app's events: listeners by action, reached through broadcastManager.
 */
object SyretorMessageManager {
    val filter = IntentFilter()
    var broadcastManager: AppBroadcastManager? = null

    /**
     * Whether events reach the listeners.
     */
    @Volatile
    var enabled = false

    /**
     * Turns the system's screen and close-system-dialogs broadcasts into the app's events.
     */
    val systemEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Screen off, screen on and close-system-dialogs map to the app's own actions, and any
            // other action is ignored.
            val action = when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> "com.syretor.android.message.event.ACTION_SYS_SCREEN_OFF"
                Intent.ACTION_SCREEN_ON -> "com.syretor.android.message.event.ACTION_SYS_SCREEN_ON"
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> "com.syretor.android.message.event.ACTION_SYS_HOME_KEY_CLICK"
                else -> return
            }
            broadcastManager?.sendBroadcast(Intent(action))
        }
    }

    /**
     * Sets the gate that ActionBroadcastReceiver checks before it delivers.
     */
    fun register(enabled: Boolean) {
        this.enabled = enabled
    }

    fun register(action: String, listener: (Context, Intent) -> Any?) {
        synchronized(ReceiverRegistry.RECEIVERS) {
            // Adding the same listener twice makes it run twice for each event.
            ReceiverRegistry.RECEIVERS.getOrPut(action) { ArrayList() }.add(listener)
        }
    }

    fun unregister(action: String, listener: (Context, Intent) -> Any?) {
        synchronized(ReceiverRegistry.RECEIVERS) {
            // Removes one matching instance, so the caller must pass the same lambda object. A
            // list that becomes empty stays in the map.
            ReceiverRegistry.RECEIVERS[action]?.remove(listener)
        }
    }

    fun addListener(action: String, listener: (Context, Intent) -> Any?) = register(action, listener)
}
