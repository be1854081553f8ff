/*
 * Checks that SyretorMessageManager turns system broadcasts into actions with the EVENT prefix and
 * sends them to registered listeners. A screen-off broadcast reaches the screen-off listener that
 * is still registered, and that listener sees the prefixed action. It does not reach the
 * unregistered listener or the screen-on one. Sending ACTIVITY_EXIT through broadcastManager
 * finishes every running activity.
 */
package com.syretor.android.framework.message

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.belvonor.installer.main.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Prefix the manager puts on the system actions it passes on, for example SCREEN_OFF.
 */
private const val EVENT = "com.syretor.android.message.event.ACTION_SYS_"

@RunWith(RobolectricTestRunner::class)
class SyretorMessageManagerTest {
    @Test
    fun screenOffReachesOnlyItsRegisteredListeners() {
        val heard = ArrayList<String>()
        val dropped: (Context, Intent) -> Unit = { _, _ -> heard.add("dropped") }
        SyretorMessageManager.register(EVENT + "SCREEN_OFF") { _, intent -> heard.add(intent.action!!) }
        // The same lambda instance is registered and then unregistered, so it must not hear
        // anything.
        SyretorMessageManager.register(EVENT + "SCREEN_OFF", dropped)
        SyretorMessageManager.unregister(EVENT + "SCREEN_OFF", dropped)
        SyretorMessageManager.register(EVENT + "SCREEN_ON") { _, _ -> heard.add("on") }
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Delivery happens on the main looper, so the looper is run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(EVENT + "SCREEN_OFF"), heard)
    }

    @Test
    fun activityExitFinishesEveryStartedActivity() {
        // Two running screens, both of which must end up finishing.
        val activities = List(2) { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
        SyretorMessageManager.broadcastManager!!.sendBroadcast(Intent(EVENT + "ACTIVITY_EXIT"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activities.all { it.isFinishing })
    }
}
