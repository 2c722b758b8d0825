/*
 * Callback receiving an operation's success flag and an accompanying message text.
 */
package com.ralnotec.sdk.interfaces

interface CompletionCallback {
    fun onDone(success: Boolean, message: String)
}
