/*
 * A screen with a coroutine scope that can shape permission requests and gets each permission's
 * result by request code.
 */
package app.framework.ui.host

import kotlinx.coroutines.CoroutineScope
import permission.core.request.builder.PermissionRequestBuilder

interface ActivityHost : CoroutineScope {
    val isScopeAlive: Boolean

    fun configurePermissionRequest(requestCode: Int, builder: PermissionRequestBuilder)

    fun onPermissionResult(requestCode: Int, result: Map<String, Boolean>)
}
