/*
 * Display rules carried by each campaign, mixing nullable fields with defaulted ones.
 * InAppCampaign reads the priority through priorityValue to order campaigns.
 */
package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

data class InAppDisplayControls(
    @SerializedName("priority") val priority: String = "medium",
    @SerializedName("maxShowsPerUser") val maxShowsPerUser: Int? = null,
    @SerializedName("minGapHours") val minGapHours: Int = 0,
    @SerializedName("ignoreGlobalGap") val ignoreGlobalGap: Boolean = false,
    @SerializedName("autoDismissSeconds") val autoDismissSeconds: Int? = null,
    @SerializedName("scheduleType") val scheduleType: String? = null
)
