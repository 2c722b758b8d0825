/*
 * Gson-mapped wrapper that serializes a list of InAppEvent records under "events".
 */
package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

data class InAppEventsRequest(
    @SerializedName("events") val events: List<InAppEvent>
)
