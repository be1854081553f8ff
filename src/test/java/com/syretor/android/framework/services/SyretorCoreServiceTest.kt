/*
 * Checks that starting the first SyretorActivity also starts SyretorCoreService and builds the
 * queued ChildService class into childServices. When the service is created, the child gets it as
 * its service. When the service is destroyed, the child loses it and the child's coroutine scope
 * is no longer active.
 */
package com.syretor.android.framework.services

import app.core.android.framework.service.ChildService
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.uix.activity.SyretorActivity
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyretorCoreServiceTest {
    class Child : ChildService()

    @Test
    fun firstStartedActivityStartsServiceWithQueuedChildren() {
        /**
         * The class must be queued before the activity starts, because the child is built from
         * this queue.
         */
        SyretorCoreService.childServiceClasses.add(Child::class.java)
        Robolectric.buildActivity(SyretorActivity::class.java).setup()
        val started = shadowOf(SyretorApplication.application).nextStartedService
        assertEquals(SyretorCoreService::class.java.name, started.component!!.className)
        /**
         * single() fails unless exactly one child was built from the queue.
         */
        val child = SyretorCoreService.childServices.values.single() as Child

        val controller = Robolectric.buildService(SyretorCoreService::class.java).create()
        assertSame(controller.get(), child.service)
        controller.destroy()
        assertNull(child.service)
        assertFalse(child.isActive)
    }
}
