/*
 * Campaign body: template type, HTML markup and a call-to-action string that defaults to empty.
 */
package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

data class InAppContent(
    @SerializedName("templateType") val templateType: String,
    @SerializedName("html") val html: String,
    @SerializedName("ctaAction") val ctaAction: String = ""
)
