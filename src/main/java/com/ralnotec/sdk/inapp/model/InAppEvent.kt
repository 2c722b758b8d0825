/*
 * Gson-mapped record that pairs a communication log id with a delivery status string.
 */
package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

data class InAppEvent(
    @SerializedName("communicationLogId") val communicationLogId: Long,
    @SerializedName("ecomDeliveryStatus") val ecomDeliveryStatus: String
)
