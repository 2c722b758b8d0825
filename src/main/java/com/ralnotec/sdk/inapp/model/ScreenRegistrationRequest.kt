package com.ralnotec.sdk.inapp.model

import com.google.gson.annotations.SerializedName

/**
 * Request body listing the screen names to register.
 */
data class ScreenRegistrationRequest(
    @SerializedName("screenNames")
    val screenNames: List<String>
)
