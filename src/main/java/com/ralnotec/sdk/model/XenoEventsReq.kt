/*
 * Request body pairing a list of event maps with customer data whose values are nullable longs.
 */
package com.ralnotec.sdk.model

import com.google.gson.annotations.SerializedName

data class XenoEventsReq(
    @SerializedName("events")
    val events: List<Map<String, Any>>,
    @SerializedName("customerData")
    val customerData: Map<String, Long?>
) {
    /**
     * Reports only the number of events, not their contents.
     */
    override fun toString(): String {
        return "XenoEventsReq(events=${events.size}, customerData=${customerData})"
    }
}
