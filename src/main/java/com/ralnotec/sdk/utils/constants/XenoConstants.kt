package com.ralnotec.sdk.utils.constants

object XenoConstants {
    /**
     * Broadcast action used to track push notification clicks.
     */
    const val PUSH_TRACKER_ACTION: String = "com.ralnotec.sdk.android.receivers.NOTIFICATION_CLICKED_PUSH_TRACKER"
    
    /**
     * Broadcast action for generic notification clicks.
     */
    const val NOTIF_CLICK_ACTION: String = "com.ralnotec.sdk.android.receivers.NOTIFICATION_CLICKED"
}
