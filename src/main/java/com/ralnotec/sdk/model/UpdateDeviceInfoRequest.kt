/*
 * Gson-serialized payload of a device token, hardware and OS details, and a notification consent
 * string; toMap gives the same five fields keyed by those serialized names.
 */
package com.ralnotec.sdk.model

import com.google.gson.annotations.SerializedName

data class UpdateDeviceInfoRequest(
    @SerializedName("deviceToken") val deviceToken: String,
    @SerializedName("deviceModel") val deviceModel: String,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("osVersion") val osVersion: String,
    @SerializedName("notificationConsent") val notificationConsent: String,
) {
  /**
   * Spells out every field, including the device token, in name='value' form, so the output
   * differs from the data-class default only by the added quotes.
   */
  override fun toString(): String =
      "UpdateDeviceInfoRequest(deviceToken='$deviceToken', deviceModel='$deviceModel', " +
          "manufacturer='$manufacturer', osVersion='$osVersion', " +
          "notificationConsent='$notificationConsent')"

  // Same fields as a map, keyed by their serialized names.
  fun toMap(): Map<String, Any> =
      mapOf(
          "deviceToken" to deviceToken,
          "deviceModel" to deviceModel,
          "manufacturer" to manufacturer,
          "osVersion" to osVersion,
          "notificationConsent" to notificationConsent,
      )
}
