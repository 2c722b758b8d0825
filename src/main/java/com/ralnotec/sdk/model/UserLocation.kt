/*
 * Holds an optional user address as strings and can report whether none of it is set.
 */
package com.ralnotec.sdk.model

data class UserLocation(
    val city: String? = null,
    val country: String? = null,
    val pincode: String? = null,
    val state: String? = null
) {
    /**
     * True only when all four fields are null or empty.
     */
    fun isEmpty(): Boolean {
        return (city.isNullOrEmpty()) &&
                (country.isNullOrEmpty()) &&
                (pincode.isNullOrEmpty()) &&
                (state.isNullOrEmpty())
    }
}
