package com.syretor.android.framework.uix.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.syretor.android.framework.uix.R

import f.b.a.i_2

import j.a.a.b
import j.a.a.c
import j.a.a.d
import j.a.a.b.b_2
import j.a.a.j.e_2

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity

import java.util.Arrays

class Permission : AppCompatActivity(), c, d {
    companion object PermissionChecker {
        var requestCounter: Long = 0

        private const val KEY_PERMISSIONS = "key_permissions"

        private const val KEY_RATIONALE = "key_rationale"

        private const val KEY_REQUEST_CODE = "key_request_code"

        private const val KEY_TOKEN = "key_callback_token"

        private const val REQUEST_CODE_APP_SETTINGS = 16061

        /**
         * Callbacks cannot go into a Bundle, so they wait here keyed by token; each entry is
         * removed when read, so a token is claimed once.
         */
        private val pendingCallbacks = mutableMapOf<String, PermissionCallback>()

        fun hasPermissions(context: Context, vararg permissions: String): Boolean {
            return i_2.h_2.b0(context, *permissions)
        }
    }

    abstract class PermissionCallback {
        open fun customizeDialog(requestCode: Int, builder: b_2) {}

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
        rationale = savedInstanceState.getString(KEY_RATIONALE).orEmpty()
        requestCode = savedInstanceState.getInt(KEY_REQUEST_CODE, 0)
        callbackToken = savedInstanceState.getString(KEY_TOKEN).orEmpty()
        // Takes the callback out of the map, so a caller must register it under the token before
        // starting this activity.
        callback = pendingCallbacks.remove(callbackToken)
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
            val checker = e_2.c(this)
            val noDouble = target.copyOf()
            val rational = rationale ?: checker.b().getString(pub.devrel.easypermissions.R.string.rationale_ask)
            val positive = checker.b().getString(android.R.string.ok)
            val negative = checker.b().getString(android.R.string.cancel)


            // pick a dialog theme scaled to the app density relative to the system density
            val sDensity = this.resources.displayMetrics.density
            val widthPixels = Resources.getSystem().displayMetrics.density
            val themeId: Int

            if (sDensity == widthPixels){
                themeId = R.style.DialogScreenAdaptTheme100
            }else{

                // Percentage of app density over system density, clamped to 50..150; e.g. 2.0 /
                // 2.5 gives 80 and looks up DialogScreenAdaptTheme80.
                val ratio = Math.min(Math.max((sDensity/widthPixels*100).toInt(), 50),150)
                themeId = this.resources.getIdentifier("DialogScreenAdaptTheme$ratio", "style", this.packageName).let {
                    // Falls back to the 100 theme when no style exists for that percentage.
                    if (it > 0) it else R.style.DialogScreenAdaptTheme100
                }
            }

            var s = j.a.a.e_2(checker, noDouble, 100, rational, positive, negative, themeId, null)

            if (!i_2.h_2.b0(s.a_3.b(), *s.a())) {
                // show the rationale first if any permission needs it, otherwise ask directly
                val helper = s.a_3
                val requested = s.a()
                if (requested.any { permission -> helper.d(permission) }) {
                    helper.e(s.d, s.e, s.f, s.g_3, s.c, *requested)
                } else {
                    helper.a(s.c, *requested)
                }
            } else {
                // everything is already granted, report it as such
                val hoster = s.a_3.a_3
                val code = s.c
                val permissions = s.a()
                val granted = IntArray(permissions.size)
                // Every requested permission is reported as granted.
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED)
                i_2.h_2.j0(code, permissions, granted, hoster)
            }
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
        if (callback == null) {
            // After a state save the callback sits in the map, so it is reclaimed to still fire
            // once.
            callback = pendingCallbacks.remove(callbackToken)
        }
        callback?.onPermissionsResult(requestCode, grantResults)
        // Cleared so the callback is not invoked again.
        callback = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        i_2.h_2.j0(requestCode, permissions, grantResults, this)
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


    override fun s(requestCode: Int, perms: MutableList<String>) {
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

    override fun i(requestCode: Int) { }

    override fun t(requestCode: Int) { }

    override fun o(requestCode: Int, perms: MutableList<String>) {
        val checker = e_2.c(this)
        val rationale = perms.any { permission -> !checker.d(permission) }
        if (rationale) {
            //let user settings permission, avoid that permission denied permanently
            val builder: b_2 = b_2(this)
            //start the customization of the dialog
            this.callback?.let { callback ->
                callback.customizeDialog(this.requestCode, builder)
            }
            //end the customization of the dialog
            builder.c = if (TextUtils.isEmpty(builder.c)) builder.b.getString(pub.devrel.easypermissions.R.string.rationale_ask_again) else builder.c
            // Any field customizeDialog left empty gets its default text.
            builder.d = if (TextUtils.isEmpty(builder.d)) builder.b.getString(pub.devrel.easypermissions.R.string.title_settings_dialog) else builder.d
            builder.e = if (TextUtils.isEmpty(builder.e)) builder.b.getString(android.R.string.ok) else builder.e
            builder.f = if (TextUtils.isEmpty(builder.f)) builder.b.getString(android.R.string.cancel) else builder.f

            if (builder.g <= 0) {
                // If customizeDialog sets another positive code, onActivityResult skips the
                // re-check but still finishes.
                builder.g = REQUEST_CODE_APP_SETTINGS
            }
            val settings = b(builder.a, -1, builder.c, builder.d, builder.e, builder.f, builder.g, 0, null)
            val intent = Intent(settings.l, AppSettingsDialogHolderActivity::class.java)
            intent.putExtra("extra_app_settings", settings)
            val fragment = settings.k

            if (fragment is Activity) {
                fragment.startActivityForResult(intent, settings.i)
            } else if (fragment is Fragment) {
                fragment.startActivityForResult(intent, settings.i)
            }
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
