package com.ralnotec.sdk.inapp.model

/**
 * Extension property to convert priority string to integer for comparison
 */
val InAppDisplayControls.priorityValue: Int
    get() = when (priority.lowercase()) {
        "high" -> 3
        "medium" -> 2
        "low" -> 1
        else -> 2
    }
