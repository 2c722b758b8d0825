/*
 * Drives the notification permission flow on Android 13 and later and stores a count of how often
 * the system prompt was shown. A caller passes an activity and a callback; the flow runs on the UI
 * thread and reports granted at once when the permission is held or not required. Otherwise the
 * callback first shows its own explanatory dialog. With consent, the code either launches a
 * dedicated permission activity, handing the callback to a delegate, or sends the user to settings
 * once asking is no longer allowed.
 */
package com.ralnotec.sdk.utils.notification

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ralnotec.sdk.activities.NotificationPermissionActivity
import com.ralnotec.sdk.delegate.NotificationPermissionDelegate

internal object NotificationPermissionHelper {

    private var callback: XenoNotificationHelper.PermissionCallback? = null

    /**
     * Counts how many times the permission activity was launched, stored in private preferences;
     * it starts at 0 when nothing is stored.
     */
    private fun getAskedBefore(context: Context): Int {
        val sharedPrefs = context.getSharedPreferences("NotificationPermission", Context.MODE_PRIVATE)
        return sharedPrefs.getInt("hasBeenAskedBefore", 0)
    }

    internal fun setAskedBefore(context: Context) {
        val count = getAskedBefore(context) + 1
        // apply() writes in the background, but a read right after still sees the new value from
        // memory.
        context.getSharedPreferences("NotificationPermission", Context.MODE_PRIVATE)
            .edit().putInt("hasBeenAskedBefore", count).apply()
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun requestRunTimePermission(
        activity: Activity,
        callback: XenoNotificationHelper.PermissionCallback
    ) {
        // The platform returns true after the user has denied the permission once without blocking
        // further prompts.
        val shouldShowRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            )
        // Example: with counts 0 and 1, asking is allowed; at count 2 it is allowed only if the
        // rationale flag is true, otherwise the user is sent to settings.
        val okayToAsk = shouldShowRationale || getAskedBefore(activity) < 2

        callback.showEducationalDialog { gotConsent ->
            if (gotConsent.not()) return@showEducationalDialog

            Log.i("NotificationPermissionHelper", "Asking for permission $okayToAsk")

            if (okayToAsk) {
                // The count is raised before launching, so an abandoned permission screen still
                // counts as one attempt.
                setAskedBefore(activity)
                // The delegate must hold the callback before the activity starts so the activity
                // has something to report its result to.
                NotificationPermissionDelegate.callback = callback
                val intent = Intent(activity, NotificationPermissionActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                val transitionBundle = ActivityOptions.makeCustomAnimation(
                    activity,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                ).toBundle()

                activity.startActivity(intent, transitionBundle)
            } else {
                callback.openSetting()
            }
        }
    }

    fun hasNotificationPermission(context: Context): Boolean {
        // Below Android 13 notifications need no runtime permission, so this always reports
        // granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    fun askNotificationPermission(
        activity: Activity,
        callback: XenoNotificationHelper.PermissionCallback
    ) {
        this.callback = callback
        // Dialogs and activity launches must run on the UI thread, and a finishing or destroyed
        // activity cannot show them, so that case reports denied.
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) {
                if (hasNotificationPermission(activity)) {
                    callback.onPermissionResult(true)
                    return@runOnUiThread
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestRunTimePermission(activity, callback)
                } else {
                    callback.onPermissionResult(true)  // Permission is automatically granted for Android < TIRAMISU
                }
            } else {
                callback.onPermissionResult(false)
            }
        }
    }
}
