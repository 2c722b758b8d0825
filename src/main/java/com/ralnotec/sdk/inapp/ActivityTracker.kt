/*
 * Shared singleton slot whose volatile field any thread can read or replace.
 */
package com.ralnotec.sdk.inapp

import android.app.Activity

/**
 * Holds the currently-visible (foreground) Activity.
 */
object ActivityTracker {
    @Volatile
    var currentActivity: Activity? = null
}
