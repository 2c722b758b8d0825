/*
 * Auth payload holding a merchant token and session id, deserialized by Gson.
 */
package com.ralnotec.sdk.model

import com.google.gson.annotations.SerializedName

data class SdkAuthData(
    @SerializedName("merchantToken") val merchantToken: String,
    @SerializedName("sessionId") val sessionId: String
)
