package com.syretor.android.framework.uix.permission

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.syretor.android.framework.uix.R

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import pub.devrel.easypermissions.helper.PermissionHelper

class Permission : AppCompatActivity(), EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    companion object PermissionChecker {
        var requestCounter: Long = 0

        private const val KEY_PERMISSIONS = "key_permissions"

        private const val KEY_RATIONALE = "key_rationale"

        private const val KEY_REQUEST_CODE = "key_request_code"

        private const val KEY_TOKEN = "key_callback_token"

        private const val REQUEST_CODE_APP_SETTINGS = AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE

        /**
         * Callbacks cannot go into a Bundle, so they wait here keyed by token; each entry is
         * removed when read, so a token is claimed once.
         */
        val pendingCallbacks = mutableMapOf<String, PermissionCallback>()

        fun hasPermissions(context: Context, vararg permissions: String): Boolean {
            return EasyPermissions.hasPermissions(context, *permissions)
        }
    }

    abstract class PermissionCallback {
        open fun customizeDialog(requestCode: Int, builder: AppSettingsDialog.Builder) {}

        abstract fun onPermissionsResult(requestCode: Int, grantResults: Map<String, Boolean>)
    }

    private var permissions: Array<String>? = null
    private var rationale: String? = ""
    private var requestCode: Int = 0
    private var callback: PermissionCallback? = null
    private val grantResults = mutableMapOf<String, Boolean>()
    private var callbackToken: String = ""

    /**
     * Used for both the saved state and the launching intent's extras, so callers must put the
     * same keys into the intent.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        permissions = savedInstanceState.getStringArray(KEY_PERMISSIONS)
        rationale = savedInstanceState.getString(KEY_RATIONALE)
        requestCode = savedInstanceState.getInt(KEY_REQUEST_CODE, 0)
        callbackToken = savedInstanceState.getString(KEY_TOKEN).orEmpty()
        // Takes the callback out of the map, so a caller must register it under the token before
        // starting this activity; a second restore of the same state keeps the one already claimed.
        callback = pendingCallbacks.remove(callbackToken) ?: callback
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        restoreState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        //save common data
        outState.putStringArray(KEY_PERMISSIONS, permissions)
        outState.putString(KEY_RATIONALE, rationale)
        outState.putInt(KEY_REQUEST_CODE, requestCode)
        outState.putString(KEY_TOKEN, callbackToken)
        //save callback if available
        callback?.let {
            // The callback moves into the static map and the field is cleared, so a recreated
            // instance can claim it by token.
            pendingCallbacks[callbackToken] = it
        }
        callback = null
        super.onSaveInstanceState(outState)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if started without extras and without saved state.
        val from: Bundle = savedInstanceState ?: intent.extras!!
        restoreState(from)
        val target = permissions

        // With no permissions or no callback nobody receives a result, so the activity just
        // finishes.
        if (target != null && target.isNotEmpty() && callback != null) {
            val helper = PermissionHelper.newInstance(this)
            val rationaleText = rationale ?: helper.context.getString(pub.devrel.easypermissions.R.string.rationale_ask)
            val positive = helper.context.getString(android.R.string.ok)
            val negative = helper.context.getString(android.R.string.cancel)


            // pick a dialog theme scaled to the app density relative to the system density
            val appDensity = this.resources.displayMetrics.density
            val systemDensity = Resources.getSystem().displayMetrics.density
            val themeId: Int

            if (appDensity == systemDensity){
                themeId = R.style.DialogScreenAdaptTheme100
            }else{

                // Percentage of app density over system density, clamped to 50..150; e.g. 2.0 /
                // 2.5 gives 80 and looks up DialogScreenAdaptTheme80.
                val ratio = Math.min(Math.max((appDensity/systemDensity*100).toInt(), 50),150)
                themeId = this.resources.getIdentifier("DialogScreenAdaptTheme$ratio", "style", this.packageName).let {
                    // Falls back to the 100 theme when no style exists for that percentage.
                    if (it > 0) it else R.style.DialogScreenAdaptTheme100
                }
            }

            // The library shows the rationale first if any permission needs it, otherwise asks
            // directly; when everything is already granted it reports that at once.
            EasyPermissions.requestPermissions(
                PermissionRequest.Builder(this, 100, *target)
                    .setRationale(rationaleText)
                    .setPositiveButtonText(positive)
                    .setNegativeButtonText(negative)
                    .setTheme(themeId)
                    .build()
            )
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        // If no result came in, the real current state is reported, so the callback always gets an
        // entry for each permission.
        if (grantResults.isEmpty()) {
            permissions?.let { permissions ->
                for (permission in permissions) {
                    grantResults[permission] = hasPermissions(this, permission)
                }
            }
        }
        if (callback == null && isFinishing) {
            // After a state save the callback sits in the map, so it is reclaimed to still fire
            // once; an instance destroyed to be recreated leaves it there for the new one.
            callback = pendingCallbacks.remove(callbackToken)
        }
        callback?.onPermissionsResult(requestCode, grantResults)
        // Cleared so the callback is not invoked again.
        callback = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Back from the settings screen the user may have changed grants, so each permission is
        // re-checked.
        if(requestCode == REQUEST_CODE_APP_SETTINGS) {
            permissions?.let { permissions ->
                for (permission in permissions) {
                    grantResults[permission] = hasPermissions(this, permission)
                }
            }
        }
        // Any returning activity result ends the request.
        finish()
    }


    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Results are keyed by permission, so a repeated permission is counted once.
        for (permission in perms) {
            grantResults[permission] = true
        }
        permissions?.let { permissions ->
            if (grantResults.size == permissions.size) {
                finish()
            }
        }
    }

    override fun onRationaleAccepted(requestCode: Int) { }

    override fun onRationaleDenied(requestCode: Int) { }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        val permanentlyDenied = EasyPermissions.somePermissionPermanentlyDenied(this, perms)
        if (permanentlyDenied) {
            //let user settings permission, avoid that permission denied permanently
            val builder = AppSettingsDialog.Builder(this)
            //start the customization of the dialog
            this.callback?.let { callback ->
                callback.customizeDialog(this.requestCode, builder)
            }
            //end the customization of the dialog
            // The library gives any field customizeDialog left empty its default text, and the
            // request code REQUEST_CODE_APP_SETTINGS (16061) unless customizeDialog set another;
            // then onActivityResult skips the re-check but still finishes.
            builder.build().show()
        }else {
            for (permission in perms) {
                // These denials are recorded directly with no settings dialog.
                grantResults[permission] = false
            }
            permissions?.let { permissions ->
                if (grantResults.size == permissions.size) {
                    finish()
                }
            }
        }
    }
}
