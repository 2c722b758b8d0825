/*
 * Gson-mapped request body whose channel defaults to "IN_APP".
 */
package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

data class InAppFetchRequest (
    @SerializedName("channel") val channel: String = "IN_APP"
)
