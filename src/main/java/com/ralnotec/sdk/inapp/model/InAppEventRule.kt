/*
 * Gson-mapped rule of optional strings: event, attribute, type, operator, value and valueTo. Each
 * defaults to null, so absent JSON keys stay null.
 */
package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

data class InAppEventRule(
    @SerializedName("event") val event: String? = null,
    @SerializedName("attribute") val attribute: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("operator") val operator: String? = null,
    @SerializedName("value") val value: String? = null,
    @SerializedName("valueTo") val valueTo: String? = null
)
