package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

/**
 * Format configurations for each type
 */
data class InAppFormats(
    /** Modal format configuration */
    @SerializedName("modal")
    val modal: InAppFormat? = null,

    /** Full screen format configuration */
    @SerializedName("fullscreen")
    val fullscreen: InAppFormat? = null,

    /** Top banner format configuration */
    @SerializedName("topBanner")
    val topBanner: InAppFormat? = null,

    /** Bottom banner format configuration */
    @SerializedName("bottomBanner")
    val bottomBanner: InAppFormat? = null
)
