package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

/**
 * Trigger configuration details
 */
data class InAppTriggerConfig(
    /** Delay for delay trigger */
    @SerializedName("delay")
    val delay: Int? = null,

    /** Custom event configuration for customEvent trigger */
    @SerializedName("customEvent")
    val customEvent: InAppCustomEvent? = null
)
