/*
 * Response body carrying one required "message" string, mapped by Gson.
 */
package com.ralnotec.sdk.model

import com.google.gson.annotations.SerializedName

data class UserUnsetData(
    @SerializedName("message")
    val message: String
)
