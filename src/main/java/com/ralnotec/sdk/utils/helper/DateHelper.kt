/*
 * Formats epoch milliseconds as ISO-8601 text in UTC, the form the SDK sends event times in.
 */
package com.ralnotec.sdk.utils.helper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateHelper {
    fun formatMillisToIsoUTC(millis: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(millis))
    }
}
