package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

/**
 * Trigger configuration
 */
data class InAppTrigger(
    /** Type of trigger */
    @SerializedName("trigger")
    val trigger: String = "",

    /** Trigger-specific configuration */
    @SerializedName("config")
    val config: InAppTriggerConfig = InAppTriggerConfig()
)
