/*
 * Room data access for the events table: rows saved with cmmId 0 are back-filled by
 * updateCustomerId, and only rows with a positive cmmId are read back in batches.
 */
package com.ralnotec.sdk.storage.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface EventsDao {

    /**
     * Oldest first by id, at most limit rows, 10 by default.
     */
    @Query("SELECT * FROM events WHERE status = :status and cmmId >0 ORDER BY id asc Limit :limit")
    fun getEvents(status: EventStatus, limit : Int = 10): List<XenoEvent>

    @Query("SELECT count(*) FROM events WHERE status = :status and cmmId = 0")
    fun countMissingCustomerIdEvents(status: EventStatus): Int

    @Insert
    suspend fun insert(events: Array<XenoEvent>)

    @Update
    fun update(event: XenoEvent)

    /**
     * Changes every cmmId-0 row, whatever its status.
     */
    @Query("UPDATE events SET cmmId = :customerId WHERE cmmId = 0")
    fun updateCustomerId(customerId: Long)

    @Query("DELETE FROM events WHERE id IN (:eventIds)")
    fun deleteById(eventIds: List<Long>)

    @Query("DELETE FROM events WHERE status = :status")
    fun deleteSynced(status: EventStatus)

    @Query("DELETE FROM events")
    fun deleteAll()
}
