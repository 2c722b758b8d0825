package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

/**
 * Platform-specific placement configuration
 */
data class InAppPlatformPlacement(
    /** List of screen names where the message should be displayed */
    @SerializedName("screen")
    val screen: List<String> = emptyList(),

    /** List of context names where the message should be displayed */
    @SerializedName("context")
    val context: List<String> = emptyList()
)
