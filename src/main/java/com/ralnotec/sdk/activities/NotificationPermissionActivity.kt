/*
 * Asks for POST_NOTIFICATIONS on behalf of NotificationPermissionHelper, reports the answer to
 * NotificationPermissionDelegate.callback and finishes.
 */
package com.ralnotec.sdk.activities

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.ralnotec.sdk.delegate.NotificationPermissionDelegate

/**
 * Below Android 13 (TIRAMISU) posting notifications needs no runtime permission, so the answer is
 * reported as granted at once and no prompt is shown.
 */
class NotificationPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
        } else {
            report(true)
        }
    }

    /**
     * Results for any other request code are ignored and leave the activity open; an empty
     * grantResults, which Android delivers when the request is interrupted, counts as denied
     * because firstOrNull yields null.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE) return
        report(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * The activity finishes even when no callback is registered, so nobody is told but the
     * activity does not linger.
     */
    private fun report(granted: Boolean) {
        NotificationPermissionDelegate.callback?.onPermissionResult(granted)
        finish()
    }

    private companion object {
        const val REQUEST_CODE = 1101
    }
}
