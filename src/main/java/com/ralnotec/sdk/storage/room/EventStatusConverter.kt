/*
 * Maps EventStatus to its ordinal and back so Room can store it in an integer column.
 */
package com.ralnotec.sdk.storage.room

import androidx.room.TypeConverter

class EventStatusConverter {
    @TypeConverter
    fun fromStatus(status: EventStatus): Int {
        return status.ordinal
    }

    @TypeConverter
    fun toStatus(value: Int): EventStatus {
        // Integers outside the constants' range throw here.
        return EventStatus.values()[value]
    }
}
