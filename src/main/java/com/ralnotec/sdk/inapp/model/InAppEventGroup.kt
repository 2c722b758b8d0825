/*
 * Gson-mapped rule group; if its keys are absent, contactsMatch defaults to "all" and rules to
 * empty.
 */
package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

data class InAppEventGroup(
    @SerializedName("contactsMatch") val contactsMatch: String = "all",
    @SerializedName("rules") val rules: List<InAppEventRule> = emptyList()
)
