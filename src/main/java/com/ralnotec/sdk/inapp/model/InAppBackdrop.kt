/*
 * Backdrop color string and integer opacity, read from Gson keys with Kotlin defaults.
 */
package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

data class InAppBackdrop(
    @SerializedName("color") val color: String = "#000000",
    @SerializedName("opacity") val opacity: Int = 60
)
