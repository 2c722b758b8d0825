/*
 * Holds the user token, customer id and anonymity flag read by Gson, and renders only the id and
 * flag as a small org.json string, leaving the token out.
 */
package com.ralnotec.sdk.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class UserAuthData(
    @SerializedName("userToken") val token: String,
    @SerializedName("customerId") val customerId: Long,
    @SerializedName("isAnonymous") val isAnonymous: Boolean,
) {
  fun toCmmJson(): String =
      JSONObject().apply {
            put("customerId", customerId)
            put("isAnonymous", isAnonymous)
          }
          .toString()
}
