/*
 * Builds MainActivity with no extras and checks the base MVP wiring. The binding's root is the
 * content view, the presenter's callback is the activity, and the presenter observes the
 * activity's lifecycle. Progress reported from another thread reaches the view only through the
 * main looper. Destroying the activity clears the callback and leaves the presenter's coroutine
 * scope inactive.
 */
package com.insfollow.getinsta

import android.view.ViewGroup
import androidx.lifecycle.LifecycleRegistry
import com.belvonor.installer.main.ui.MainActivity
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.idleUntil
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BaseMVPActivityTest {
    @Test
    fun mainActivityGetsItsBindingAndPresenter() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val presenter = activity.presenter
        assertSame(activity.binding.root, activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertSame(activity, presenter.callback)
        // The presenter is one of the activity lifecycle's observers.
        val lifecycle = activity.lifecycle as LifecycleRegistry
        // The count drops by one only if the presenter was registered as an observer.
        val observers = lifecycle.observerCount
        lifecycle.removeObserver(presenter)
        assertEquals(observers - 1, lifecycle.observerCount)

        // A download reports progress from its own thread; the view sees it on the main thread.
        val progressText = activity.mViewContainer.progressText
        // The call has returned once join ends, yet the text has not changed until the main looper
        // runs.
        thread { presenter.onProgress(42) }.join()
        assertNotEquals("42%", progressText.text.toString())
        idleUntil { progressText.text.toString() == "42%" }

        controller.destroy()
        assertNull(presenter.callback)
        assertFalse(presenter.isActive)
    }
}
