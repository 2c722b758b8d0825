/*
 * Gson-mapped campaign record whose natural ordering ranks campaigns by their display priority
 * value and then by creation text. Sorting a list of these uses compareTo, so the campaign with
 * the smaller priority value always comes first.
 */
package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

data class InAppCampaign(
    @SerializedName("campaignId") val campaignId: String,
    @SerializedName("communicationLogId") val communicationLogId: Long? = null,
    @SerializedName("createdOn") val createdOn: String = "",
    @SerializedName("placement") val placement: InAppPlacement? = null,
    @SerializedName("trigger") val trigger: InAppTrigger,
    @SerializedName("content") val content: InAppContent,
    @SerializedName("displayControls") val displayControls: InAppDisplayControls
) : Comparable<InAppCampaign> {
    override fun compareTo(other: InAppCampaign): Int {
        // Ascending comparison: a lower priorityValue sorts ahead of a higher one.
        val priorityCompare = displayControls.priorityValue
            .compareTo(other.displayControls.priorityValue)
        // For equal priorities, an empty createdOn sorts before any non-empty one, and "2024-9"
        // sorts after "2024-10" because comparison goes character by character.
        if (priorityCompare != 0) return priorityCompare
        // Tie-breaker: createdOn, compared as plain strings
        return createdOn.compareTo(other.createdOn)
    }
}
