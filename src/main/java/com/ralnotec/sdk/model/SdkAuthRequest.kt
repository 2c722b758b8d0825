/*
 * Gson-serialized request body holding only the API key string.
 */
package com.ralnotec.sdk.model

import com.google.gson.annotations.SerializedName

data class SdkAuthRequest(
    @SerializedName("apiKey") val apiKey: String,
)
