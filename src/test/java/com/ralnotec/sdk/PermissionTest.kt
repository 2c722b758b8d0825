/*
 * Robolectric tests of the notification-permission flow in XenoNotificationHelper. A request first
 * calls the callback's educational dialog. Only on consent does it start
 * NotificationPermissionActivity, whose request result comes back through onPermissionResult.
 * Answers records each callback as a string so the exact sequence can be compared, and answer
 * drives the started activity by hand, granting or denying POST_NOTIFICATIONS before delivering
 * the result. Started intents queue on the shared HostActivity's shadow, so they must be consumed
 * in the order the requests were made.
 */
package com.ralnotec.sdk

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import com.ralnotec.sdk.activities.NotificationPermissionActivity
import com.ralnotec.sdk.model.PopupConfig
import com.ralnotec.sdk.utils.notification.XenoNotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PermissionTest : SdkTestBase() {

    /**
     * Answers the education dialog at once with the fixed consent, so the helper continues inside
     * the same request call, and logs each callback as "educate", "result:<granted>" or
     * "settings".
     */
    class Answers(private val consent: Boolean) : XenoNotificationHelper.PermissionCallback {
        val calls = mutableListOf<String>()
        override fun showEducationalDialog(dialogCallback: (Boolean) -> Unit) { calls += "educate"; dialogCallback(consent) }
        override fun onPermissionResult(hasPermission: Boolean) { calls += "result:$hasPermission" }
        override fun openSetting() { calls += "settings" }
    }

    /**
     * Built on first use and taken to resumed by setup. Every activity the helper starts from it
     * is queued on its shadow.
     */
    private val activity by lazy { Robolectric.buildActivity(HostActivity::class.java).setup().get() }

    /** Runs the permission activity that the helper started and answers its request. */
    private fun answer(granted: Boolean) {
        // nextStartedActivity removes the oldest queued intent, so each answer call consumes
        // exactly one request's launch. If nothing was started it returns null and the next line
        // throws.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NotificationPermissionActivity::class.java.name, started.component!!.className)
        // The permission activity is created with the helper's own intent, and its create step
        // issues the request read next.
        val asking = Robolectric.buildActivity(NotificationPermissionActivity::class.java, started).create().get()
        val request = shadowOf(asking).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The grant goes on the application shadow before the result is delivered, so a later
        // hasNotificationPermission call sees it. A denial leaves the permission ungranted.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        // The activity must finish itself once the result has been handled.
        assertTrue(asking.isFinishing)
    }

    @Test
    fun `a request goes through the education dialog and the permission activity to the answer`() {
        val answers = Answers(consent = true)
        assertFalse(XenoNotificationHelper.hasNotificationPermission(app))
        XenoNotificationHelper.requestNotificationPermission(activity, answers)
        answer(granted = true)
        assertEquals(listOf("educate", "result:true"), answers.calls)
        assertTrue(XenoNotificationHelper.hasNotificationPermission(app))
        // With the permission already held, a second request skips education and reports true
        // directly, adding one "result:true".
        XenoNotificationHelper.requestNotificationPermission(activity, answers)
        assertEquals("result:true", answers.calls.last())
    }

    @Test
    fun `permission asks twice, then sends to settings, and no consent asks nothing`() {
        val declined = Answers(consent = false)
        XenoNotificationHelper.requestNotificationPermission(activity, declined)
        // Without consent only "educate" is logged, and no permission activity is started.
        assertEquals(listOf("educate"), declined.calls)
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        val answers = Answers(consent = true)
        // Two denied rounds each log "educate" then "result:false". The third request still shows
        // education, then goes to settings instead of the permission activity.
        repeat(2) {
            XenoNotificationHelper.requestNotificationPermission(activity, answers)
            answer(granted = false)
        }
        XenoNotificationHelper.requestNotificationPermission(activity, answers)
        assertEquals(listOf("educate", "result:false", "educate", "result:false", "educate", "settings"), answers.calls)
    }

    @Test
    fun `education dialog shows the popup and notification settings open for the app`() {
        val config = PopupConfig.defaultConfig().apply { imageUrl = null }
        var clicked = false
        // The first callback is the one the primary button runs; the second is a no-op here.
        config.addClickCallbacks({ clicked = true }, {})
        XenoNotificationHelper.showEducationDialog(activity, config)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Collects every Button in the dialog's view tree depth-first, so the primary button can
        // be found by its text alone.
        fun buttons(v: android.view.View): List<android.widget.Button> = when (v) {
            is android.widget.Button -> listOf(v)
            is android.view.ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Clicking the primary button must run its callback and dismiss the dialog.
        buttons(dialog.window!!.decorView).first { it.text == config.primaryButtonText }.performClick()
        assertTrue(clicked)
        assertFalse(dialog.isShowing)
        // The settings intent must target the app's notification settings screen and name this
        // package in EXTRA_APP_PACKAGE.
        XenoNotificationHelper.openNotificationSetting(activity)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
