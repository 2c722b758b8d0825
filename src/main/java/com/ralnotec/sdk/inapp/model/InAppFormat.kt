package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

/**
 * Individual format configuration
 */
data class InAppFormat(
    /** Position of the format */
    @SerializedName("position")
    val position: String? = null,

    /** Animation type */
    @SerializedName("animation")
    val animation: String? = null,

    /** Backdrop configuration */
    @SerializedName("backdrop")
    val backdrop: InAppBackdrop? = null,

    /** Whether this format has been configured */
    @SerializedName("isConfigured")
    val isConfigured: Boolean = false
)
