/*
 * Event kinds; storage uses declaration order, not the code argument.
 */
package com.ralnotec.sdk.storage.room

enum class EventType(code: Int) {
    EXPLICIT(1),
    IMPLICIT(0)
}
