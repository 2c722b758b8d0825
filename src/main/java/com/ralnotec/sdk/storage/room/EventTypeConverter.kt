/*
 * Stores EventType by ordinal, so EXPLICIT persists as 0 and IMPLICIT as 1.
 */
package com.ralnotec.sdk.storage.room

import androidx.room.TypeConverter

class EventTypeConverter {
    @TypeConverter
    fun fromType(type: EventType): Int {
        return type.ordinal
    }

    @TypeConverter
    fun toType(value: Int): EventType {
        return EventType.values()[value]
    }
}
