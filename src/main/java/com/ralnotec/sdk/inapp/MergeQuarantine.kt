/*
 * Process-wide flag; while it is true, InAppEventReporter defers its flush and keeps its queue.
 */
package com.ralnotec.sdk.inapp

internal object MergeQuarantine {
    @Volatile
    var isQuarantined: Boolean = false
}
