/*
 * Single Room database holding the events table. It is created lazily once per process from the
 * application context and shared through getInstance.
 */
package com.ralnotec.sdk.storage.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [XenoEvent::class], version = 1, exportSchema = false)
@TypeConverters(EventStatusConverter::class, EventTypeConverter::class)
abstract class XenoDatabase : RoomDatabase() {

    abstract fun eventDao(): EventsDao

    companion object {
        @Volatile
        private var INSTANCE: XenoDatabase? = null
        private const val DATABASE_NAME = "xeno_events_db_001"

        fun getInstance(context: Context): XenoDatabase {
            // Double-checked locking: the volatile read skips the lock once the database is built,
            // and the second check inside synchronized stops two threads from each building one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    XenoDatabase::class.java,
                    DATABASE_NAME
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }
    }
}
