/*
 * Holds optional user profile details as strings and can report whether none of them is set.
 */
package com.ralnotec.sdk.model

data class UserInfo(
    val birthday: String? = null,
    val anniversary: String? = null,
    val nationality: String? = null,
    val gender: String? = null,
    val age: String? = null
) {
    /**
     * True only when every field is null or empty, so one value such as age "30" makes it false.
     */
    fun isEmpty(): Boolean {
        return (birthday.isNullOrEmpty()) &&
                (anniversary.isNullOrEmpty()) &&
                (nationality.isNullOrEmpty()) &&
                (gender.isNullOrEmpty()) &&
                (age.isNullOrEmpty())
    }
}
