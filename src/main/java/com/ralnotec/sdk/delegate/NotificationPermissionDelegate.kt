/*
 * Process-wide mutable slot holding one permission callback, or null when unset.
 */
package com.ralnotec.sdk.delegate

import com.ralnotec.sdk.utils.notification.XenoNotificationHelper

object NotificationPermissionDelegate {

    var callback: XenoNotificationHelper.PermissionCallback ?= null
}
