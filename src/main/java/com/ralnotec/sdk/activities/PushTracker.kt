/*
 * Tap target of every push notification. Its extras are the push's "data" object. When the app's
 * launcher activity is alive they go out as the in-process NOTIF_CLICK_ACTION broadcast, which the
 * engine hands to DeeplinkHelper; otherwise the launcher activity is started with them, and
 * DeeplinkHelper takes them as the initial deeplink. Then it finishes.
 */
package com.ralnotec.sdk.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralnotec.sdk.utils.constants.XenoConstants
import com.ralnotec.sdk.utils.helper.XenoHelpers

class PushTracker : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras ?: Bundle()
        if (XenoHelpers.isMainActivityInBackStack(this)) {
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent(XenoConstants.NOTIF_CLICK_ACTION).putExtras(extras))
        } else {
            XenoHelpers.getLauncherActivityName(this)?.let { launcher ->
                startActivity(
                    Intent().setClassName(this, launcher)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtras(extras)
                )
            }
        }
        finish()
    }
}
