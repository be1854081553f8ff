/*
 * Checks the base activities through minimal subclasses. SyretorVBActivity inflates its binding
 * type and sets the binding's root as content. SyretorMVPActivity builds its presenter type and
 * sets itself as the callback. Because this presenter is a lifecycle observer, it sees every event
 * from create to destroy. The presenter's handler still delivers messages after a garbage
 * collection, and destroy clears the callback.
 */
package com.syretor.android.framework.uix.activity

import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.framework.ui.BaseCallback
import com.belvonor.installer.databinding.ActivityWelcomeLayoutBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class SyretorMVPActivityTest {
    /**
     * Records every lifecycle event and every message code it is given, in order.
     */
    class RecordingPresenter : SyretorActivityBasePresenter<BaseCallback>(), LifecycleEventObserver {
        val events = ArrayList<Event>()
        val messages = ArrayList<Int>()
        override fun onStateChanged(source: LifecycleOwner, event: Event) { events.add(event) }
        override fun handleMessage(msg: Message) { messages.add(msg.what) }
    }

    class PlainMVPActivity : SyretorMVPActivity<RecordingPresenter>(), BaseCallback

    class PlainVBActivity : SyretorVBActivity<ActivityWelcomeLayoutBinding>()

    @Test
    fun plainActivitiesGetTheirBindingAndDriveTheirPresenter() {
        val vb = Robolectric.buildActivity(PlainVBActivity::class.java).setup().get()
        assertSame(vb.binding.root, vb.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

        val controller = Robolectric.buildActivity(PlainMVPActivity::class.java).setup()
        val presenter = controller.get().presenter
        assertSame(controller.get(), presenter.callback)
        // A garbage collection between building the presenter and posting to its handler.
        val collected = WeakReference(Any())
        /**
         * Loops until a throwaway object is collected, so a full collection has run before the
         * handler is used.
         */
        while (collected.get() != null) System.gc()
        /**
         * Message 5 must reach handleMessage through the presenter's handler once the main looper
         * runs.
         */
        presenter.handler!!.sendEmptyMessage(5)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(5), presenter.messages)
        controller.destroy()
        /**
         * The list holds all six events in order, ending with ON_DESTROY, which shows the
         * presenter stays an observer until destroy.
         */
        assertEquals(listOf(Event.ON_CREATE, Event.ON_START, Event.ON_RESUME, Event.ON_PAUSE, Event.ON_STOP, Event.ON_DESTROY), presenter.events)
        assertNull(presenter.callback)
    }
}
