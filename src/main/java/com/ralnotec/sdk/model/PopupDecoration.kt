/*
 * Popup styling holding a corner radius and three packed ARGB colour ints.
 */
package com.ralnotec.sdk.model

data class PopupDecoration(
    val radius: Int,
    val backgroundColor: Int,
    val primaryColor: Int,
    val secondaryColor: Int
)
