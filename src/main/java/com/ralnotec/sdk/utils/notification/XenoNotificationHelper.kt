/*
 * Public entry point for apps to check and request notification permission, show the education
 * dialog and open the system settings screen for notifications. The permission calls delegate to
 * NotificationPermissionHelper, with PermissionCallback carrying results and UI requests back to
 * the app.
 */
package com.ralnotec.sdk.utils.notification

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.ralnotec.sdk.model.PopupConfig
import com.ralnotec.sdk.ui.EducationNotificationDialog

object XenoNotificationHelper {

    fun hasNotificationPermission(context: Context): Boolean{
        return NotificationPermissionHelper.hasNotificationPermission(context)
    }

    /**
     * The result arrives through the callback rather than a return value.
     */
    fun requestNotificationPermission(activity: Activity, callback: PermissionCallback){
        NotificationPermissionHelper.askNotificationPermission(activity, callback)
    }

    fun showEducationDialog(activity: Activity, popupConfig: PopupConfig){
        val educationalDialog =
            EducationNotificationDialog(
                activity = activity,
                config = popupConfig
            )
        educationalDialog.show()
    }

    fun openNotificationSetting(activity: Activity){
        // From API 26 the app's own notification settings page can be opened by package name.
        // Older versions fall back to the app details screen, addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For Android 8.0+ (Oreo and above)
            val intent = Intent().apply {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            }
            activity.startActivity(intent)
        } else {
                // For versions below Android 8.0
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", activity.packageName, null)
                }
                activity.startActivity(intent)
        }
    }
    /**
     * The app implements this and passes it to requestNotificationPermission.
     * showEducationalDialog receives a function that takes a Boolean for the dialog's outcome.
     */
    interface PermissionCallback {
        fun showEducationalDialog(dialogCallback: (Boolean) -> Unit)
        fun onPermissionResult(hasPermission: Boolean)
        fun openSetting()
    }
}
