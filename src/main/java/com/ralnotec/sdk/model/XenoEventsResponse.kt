/*
 * Response body listing the ids of recorded events.
 */
package com.ralnotec.sdk.model

import com.google.gson.annotations.SerializedName

data class XenoEventsResponse(
    @SerializedName("eventIds")
    val eventIds: List<String>
)
