/*
 * Payload type holding only a message string, mapped from the JSON message field.
 */
package com.ralnotec.sdk.model

import com.google.gson.annotations.SerializedName

data class GenericResponseData(
    @SerializedName("message") val message: String
)
