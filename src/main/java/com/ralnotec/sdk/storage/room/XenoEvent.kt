/*
 * Room entity for one queued event, holding its JSON payload as text, a cmmId, an attempt counter,
 * a kind and a sync status.
 */
package com.ralnotec.sdk.storage.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "events", indices = [
        Index(value = ["id"], name = "idx_id"),
        Index(value = ["created_at"], name = "idx_events_created_at"),
        Index(value = ["status"], name = "idx_sync_status"),
    ]
)
/**
 * An id of 0 lets Room assign the key on insert. A cmmId of 0 marks rows that getEvents skips
 * until updateCustomerId fills them in.
 */
data class XenoEvent(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "cmmId")
    val cmmId: Long,
    @ColumnInfo(name = "name")
    val name: String,
    @ColumnInfo(name = "data_json")
    val dataJson: String,

    @ColumnInfo(name = "attempts")
    val attempts: Int = 0,
    @ColumnInfo(name = "event_type")
    val eventType: EventType = EventType.EXPLICIT,
    @ColumnInfo(name = "status")
    val status: EventStatus = EventStatus.LOCAL_ONLY,
    @ColumnInfo(name = "created_at")
    val createdAt: Long
)
