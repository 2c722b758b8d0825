/*
 * Sync states that a stored event row can be in.
 */
package com.ralnotec.sdk.storage.room

enum class EventStatus(code: Int) {
    LOCAL_ONLY(0),
    IN_PROGRESS(1),
    SYNCED(2),
    PERMANENTLY_FAILED(3)
}
