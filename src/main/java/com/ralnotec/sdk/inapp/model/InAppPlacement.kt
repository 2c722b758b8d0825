package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

/**
 * Platform placement configuration
 */
data class InAppPlacement(
    /** Top-level scope for applying screen or context checks */
    @SerializedName("scope")
    val scope: String? = null,

    /** Android-specific placement configuration */
    @SerializedName("android")
    val android: InAppPlatformPlacement? = null,

    /** iOS-specific placement configuration */
    @SerializedName("ios")
    val ios: InAppPlatformPlacement? = null
)
