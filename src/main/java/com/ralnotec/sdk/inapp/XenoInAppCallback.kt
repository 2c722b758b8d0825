package com.ralnotec.sdk.inapp

/** Callback interface for in-app campaign lifecycle events. */
interface XenoInAppCallback {
    /** Called when a campaign is displayed to the user. */
    fun onShown(campaignId: String)
    /** Called when the user clicks a CTA. [action] is the CTA action key; [value] is the payload. */
    fun onClicked(campaignId: String, action: String, value: String?)
    /** Called when a campaign is dismissed. [reason] describes why, e.g. user_dismissed or cta. */
    fun onDismissed(campaignId: String, reason: String)
}
