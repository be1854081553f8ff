/*
 * Requests a set of runtime permissions and reports the outcome as a map from permission to
 * granted. When every permission is already held, the callback fires at once with all values true.
 * Otherwise the callback is parked in Permission.pendingCallbacks under a fresh numeric token, and
 * a Permission activity is started with the permissions, rationale, token and request code.
 */
package app.permission.request

import android.content.Context
import android.content.Intent
import com.syretor.android.framework.uix.permission.Permission
import java.util.LinkedHashMap

class PermissionRequestLambda(
    private val permissions: Array<String>,
    private val context: Context,
    private val callback: Permission.PermissionCallback,
    private val requestCode: Int,
    private val rationale: String
) : () -> Unit {
    override fun invoke() {
        val allGranted = permissions.all { Permission.PermissionChecker.hasPermissions(context, it) }
        if (allGranted) {
            // LinkedHashMap keeps the array's order, and a permission listed twice ends up as one
            // key.
            val result = permissions.associateWithTo(LinkedHashMap<String, Boolean>()) { true }
            callback.onPermissionsResult(requestCode, result)
        } else {
            // Token under which the callback is kept until the permission screen reports back
            val token = synchronized(Permission.PermissionChecker) {
                // The counter wraps before it can overflow: after Long.MAX_VALUE the next token is
                // "1".
                if (Permission.requestCounter == Long.MAX_VALUE) {
                    Permission.requestCounter = 0L
                }
                (Permission.requestCounter + 1L).also { Permission.requestCounter = it }.toString()
            }
            try {
                Permission.pendingCallbacks[token] = callback
                Intent(context, Permission::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("key_permissions", permissions)
                    putExtra("key_rationale", rationale)
                    putExtra("key_callback_token", token)
                    putExtra("key_request_code", requestCode)
                    context.startActivity(this)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // If the screen cannot be started, the parked callback is dropped and answered
                // directly with the current grant state of each permission.
                Permission.pendingCallbacks.remove(token)
                val result = permissions.associateWithTo(LinkedHashMap<String, Boolean>()) { Permission.PermissionChecker.hasPermissions(context, it) }
                callback.onPermissionsResult(requestCode, result)
            }
        }
    }
}
