/*
 * Keeps the application's activity bookkeeping in step with the Android lifecycle: created
 * activities are added to the application's activityStack and removed when destroyed, while
 * startedCount goes up on each start and down on each stop. When an activity starts while
 * startedCount is zero, the queued child service classes in SyretorCoreService are drained. Each
 * class gets one instance per canonical name, and a start of SyretorCoreService is requested for
 * it. A failed start puts the class back in the queue and logs the error, so a later first start
 * retries it.
 */
package app.framework

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.framework.log.Logger
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.services.SyretorCoreService

class ActivityTracker(val application: SyretorApplication) :
    SyretorApplication.ActivityLifecycleAdapter() {
    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {
        if (activity !is BaseActivity || activity.keepsOwnResources()) {
            activity.resources
        } else {
            activity.resources
        }

        // Entries stay in creation order and are only removed in onActivityDestroyed.
        application.activityStack.add(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // The first started activity brings up the pending child services
        if (application.startedCount++ == 0) {
            var i: Int
            var childServiceClass: Class<*>
            var className: String?
            i = SyretorCoreService.childServiceClasses.size
            // Walking down from the end keeps removeAt from shifting entries not yet visited; size
            // 3 visits 2, 1, 0. A class re-added in the catch lands above i, so this pass does not
            // retry it.
            while (--i >= 0) {
                childServiceClass = SyretorCoreService.childServiceClasses.removeAt(i)
                className = childServiceClass.canonicalName
                // A class with no canonical name is never instantiated, but the service start
                // below is still attempted for it.
                if (className != null &&
                    !SyretorCoreService.childServices.containsKey(className)
                ) {
                    // Any exception from newInstance is thrown here, outside the try below, so it
                    // is neither caught nor re-queued.
                    SyretorCoreService.childServices[className] = childServiceClass.newInstance()
                }
                val context = SyretorApplication.context
                try {
                    context.startService(
                        Intent(
                            context,
                            SyretorCoreService::class.java,
                        ),
                    )
                } catch (ex: Throwable) {
                    // Keep the class queued so a later start can retry it
                    SyretorCoreService.childServiceClasses.add(childServiceClass)
                    val logWriter = Logger.logWriter
                    val stackInfo = logWriter.getStackInfo(4, "framework")
                    if (logWriter.enabled) {
                        Log.e(
                            stackInfo,
                            "SyretorCoreService start fail.",
                            ex,
                        )
                    }
                }
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // This undoes the post-increment in onActivityStarted, so the count returns to zero once
        // every started activity has stopped.
        --application.startedCount
    }

    override fun onActivityDestroyed(activity: Activity) {
        application.activityStack.remove(activity)
    }
}
