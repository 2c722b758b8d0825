/*
 * Describes the user sent for authentication: four contact fields plus optional profile fields,
 * all nullable and Gson-named. The companion factory fills the profile fields from UserLocation
 * and UserInfo. isGuest flags a request with no phone or email. isSame compares only the four
 * contact fields and ignores profile data.
 */
package com.ralnotec.sdk.model

import com.google.gson.annotations.SerializedName

data class UserAuthRequest(
  @SerializedName("countryCode") val countryCode: String?,
  @SerializedName("phone") val phone: String?,
  @SerializedName("email") val email: String?,
  @SerializedName("name") val name: String?,

  /** Extended profile fields, null when not known. */
  @SerializedName("city") val city: String? = null,
  @SerializedName("country") val country: String? = null,
  @SerializedName("pincode") val pincode: String? = null,
  @SerializedName("state") val state: String? = null,

  @SerializedName("birthday") val birthday: String? = null,
  @SerializedName("anniversary") val anniversary: String? = null,

  @SerializedName("nationality") val nationality: String? = null,

  @SerializedName("gender") val gender: String? = null,

  @SerializedName("age") val age: String? = null,
) {
  /**
   * True when both phone and email are null or empty; a name or country code alone still counts as
   * a guest.
   */
  val isGuest: Boolean
    get() = phone.isNullOrEmpty() && email.isNullOrEmpty()

  /**
   * Unlike the generated equals, two requests that differ only in city, birthday or other profile
   * fields count as the same.
   */
  fun isSame(other: UserAuthRequest): Boolean {
    // Null equals null here, so two requests with all four contact fields null match.
    return countryCode == other.countryCode &&
            phone == other.phone &&
            email == other.email &&
            name == other.name
  }

  companion object {
    /**
     * Factory that flattens [UserLocation] and [UserInfo] into the request without nesting. When
     * either is null the corresponding fields stay null.
     */
    fun of(
            countryCode: String?,
            phone: String?,
            email: String?,
            name: String?,
            location: UserLocation? = null,
            info: UserInfo? = null,
    ): UserAuthRequest =
            UserAuthRequest(
            countryCode = countryCode,
            phone = phone,
            email = email,
            name = name,
            city = location?.city,
            country = location?.country,
            pincode = location?.pincode,
            state = location?.state,
            birthday = info?.birthday,
            anniversary = info?.anniversary,
            nationality = info?.nationality,
            gender = info?.gender,
            age = info?.age,
    )
  }
}
