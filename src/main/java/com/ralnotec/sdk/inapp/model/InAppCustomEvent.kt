/*
 * Holds the event groups, defaulting to an empty list when unset.
 */
package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

data class InAppCustomEvent(
    @SerializedName("groups") val groups: List<InAppEventGroup> = emptyList()
)
