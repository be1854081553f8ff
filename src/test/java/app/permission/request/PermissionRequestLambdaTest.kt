/*
 * Follows PermissionRequestLambda and the Permission screen through the outcomes of a request for
 * CAMERA and RECORD_AUDIO with request code 7 and rationale "why". When both permissions are
 * already granted, the lambda answers at once. Otherwise it starts Permission with the
 * permissions, the rationale, the code and a token under which the callback waits in
 * pendingCallbacks. The screen asks the system for the permissions, sends one map of grants to the
 * callback, and finishes. The tests cover a grant, a plain denial, a permanent denial through app
 * settings, recreation, a missing rationale and a missing token.
 */
package app.permission.request

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.widget.TextView
import com.syretor.android.framework.uix.permission.Permission
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity

@RunWith(RobolectricTestRunner::class)
class PermissionRequestLambdaTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each report is recorded as a pair of request code and grant map, so a test can check that
     * exactly one report arrived.
     */
    private val results = ArrayList<Pair<Int, Map<String, Boolean>>>()
    private val callback = object : Permission.PermissionCallback() {
        override fun onPermissionsResult(requestCode: Int, grantResults: Map<String, Boolean>) {
            results.add(requestCode to grantResults)
        }
    }

    /**
     * The trailing call invokes the lambda, so the request starts right away.
     */
    private fun request() = PermissionRequestLambda(arrayOf(CAMERA, RECORD_AUDIO), app, callback, 7, "why")()

    /** RECORD_AUDIO is granted, CAMERA is not: the screen starts and asks for both. */
    private fun screen(): ActivityController<Permission> {
        // Only RECORD_AUDIO is granted, yet both the intent and the system request still list both
        // permissions.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        request()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Permission::class.java.name, intent.component!!.className)
        assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO), intent.getStringArrayExtra("key_permissions"))
        assertEquals("why", intent.getStringExtra("key_rationale"))
        assertEquals(7, intent.getIntExtra("key_request_code", 0))
        // The intent carries only a token, and that token finds this same callback object in
        // pendingCallbacks.
        assertSame(callback, Permission.pendingCallbacks[intent.getStringExtra("key_callback_token")])
        val controller = Robolectric.buildActivity(Permission::class.java, intent).setup()
        val asked = shadowOf(controller.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO), asked.requestedPermissions)
        return controller
    }

    /**
     * Delivers a system answer with code 100 in which RECORD_AUDIO is granted and CAMERA gets the
     * given result.
     */
    private fun answer(controller: ActivityController<Permission>, camera: Int) =
        controller.get().onRequestPermissionsResult(100, arrayOf(CAMERA, RECORD_AUDIO), intArrayOf(camera, PERMISSION_GRANTED))

    /**
     * The screen must already be finishing, and after destroy there must be exactly one report for
     * code 7.
     */
    private fun assertReported(camera: Boolean, controller: ActivityController<Permission>) {
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        assertEquals(listOf(7 to mapOf(CAMERA to camera, RECORD_AUDIO to true)), results)
    }

    @Test
    fun allGrantedAnswersAtOnceWithoutAScreen() {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        request()
        // With everything granted no screen is started, and the callback gets both permissions as
        // true.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf(7 to mapOf(CAMERA to true, RECORD_AUDIO to true)), results)
    }

    @Test
    fun grantedOnTheScreenReportsTrue() {
        val controller = screen()
        // The grant is also set on the app, which matches the report being read from current
        // grants.
        shadowOf(app).grantPermissions(CAMERA)
        answer(controller, PERMISSION_GRANTED)
        assertReported(true, controller)
    }

    @Test
    fun deniedOnTheScreenReportsFalse() {
        val controller = screen()
        // When the system says a rationale should be shown, the denial is a plain one and is
        // reported as false.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        answer(controller, PERMISSION_DENIED)
        assertReported(false, controller)
    }

    @Test
    fun permanentlyDeniedOpensAppSettingsAndRereadsGrantsOnReturn() {
        val controller = screen()
        // Without the rationale flag the denial counts as permanent, and the screen starts the app
        // settings holder for a result.
        answer(controller, PERMISSION_DENIED)
        val settings = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(AppSettingsDialogHolderActivity::class.java.name, settings.intent.component!!.className)
        // CAMERA is granted while the user is in settings. When the result comes back, the screen
        // reads the grants again and reports true.
        shadowOf(app).grantPermissions(CAMERA)
        shadowOf(controller.get()).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertReported(true, controller)
    }

    @Test
    fun rotatedScreenKeepsTheCallbackUntilTheAnswer() {
        // recreate rebuilds the activity; nothing is reported at that point, and the new instance
        // still reaches the callback.
        val controller = screen().recreate()
        assertEquals(emptyList<Any>(), results)
        shadowOf(app).grantPermissions(CAMERA)
        answer(controller, PERMISSION_GRANTED)
        assertReported(true, controller)
    }

    @Test
    fun screenStartedWithoutARationaleShowsTheDefaultOne() {
        // The callback is registered by hand under token "t", and the intent is built with no
        // rationale or request code.
        Permission.pendingCallbacks["t"] = callback
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        val intent = Intent(app, Permission::class.java).putExtra("key_permissions", arrayOf(CAMERA)).putExtra("key_callback_token", "t")
        Robolectric.buildActivity(Permission::class.java, intent).setup()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        // Because a rationale is due and none was given, the dialog shows the easypermissions
        // default text.
        assertEquals(app.getString(pub.devrel.easypermissions.R.string.rationale_ask), message.toString())
    }

    @Test
    fun screenWithoutARegisteredCallbackFinishesAtOnce() {
        // No callback token is given, so there is no callback to report to.
        val intent = Intent(app, Permission::class.java).putExtra("key_permissions", arrayOf(CAMERA))
        val activity = Robolectric.buildActivity(Permission::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
        // The screen finishes during create and never asks the system for anything.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
