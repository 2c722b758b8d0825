/*
 * Pairs a deeplink with its payload string and can render both as a map or a JSON object.
 */
package com.ralnotec.sdk.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class XenoDeeplink(
    @SerializedName("deeplink")
    val deeplink: String,
    @SerializedName("payload")
    val payload: String
) {
    override fun toString(): String {
        return "XenoDeeplink(deeplink='$deeplink', payload='$payload')"
    }

    /**
     * Built from toMap, so the JSON keys always match the map keys "deeplink" and "payload".
     */
    fun toJsonString(): String {
        return JSONObject(toMap()).toString()
    }

    fun toMap(): Map<String, String> {
        return mapOf(
            "deeplink" to deeplink,
            "payload" to payload
        )
    }
}
