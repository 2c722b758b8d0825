/*
 * Gson-mapped fetch result holding ids, fetchedAt, a global minimum delay with its unit, optional
 * formats and campaigns.
 */
package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson leaves missing keys at zero ids, 3 "seconds" and empty
 * campaigns.
 */
data class InAppFetchEntry(
    @SerializedName("customerId") val customerId: Long = 0,
    @SerializedName("merchantId") val merchantId: Long = 0,
    @SerializedName("fetchedAt") val fetchedAt: String = "",
    @SerializedName("globalMinDelay") val globalMinDelay: Int = 3,
    @SerializedName("globalMinDelayUnit") val globalMinDelayUnit: String = "seconds",
    @SerializedName("formats") val formats: InAppFormats? = null,
    @SerializedName("campaigns") val campaigns: List<InAppCampaign> = emptyList()
)
