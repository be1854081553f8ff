package app.framework.ui.host

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import permission.core.request.builder.PermissionRequestBuilder
import kotlin.coroutines.CoroutineContext

/**
 * The coroutine scope of one activity, cancelled when it is destroyed. The permission hooks do
 * nothing here; a host may override them.
 */
class LifecycleDelegate {
    val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
    var activity: Activity? = null

    fun attach(activity: Activity) {
        this.activity = activity
    }

    fun destroy() {
        coroutineContext.cancel()
        activity = null
    }

    fun configurePermissionRequest(requestCode: Int, builder: PermissionRequestBuilder) {
    }

    fun onPermissionResult(requestCode: Int, result: Map<String, Boolean>) {
    }
}
