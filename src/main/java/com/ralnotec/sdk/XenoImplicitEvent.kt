/*
 * Events the SDK records by itself. XenoConfig.whiteListedImplicitEvents selects which of them are
 * stored; eventName is the name they are stored and sent under.
 */
package com.ralnotec.sdk

enum class XenoImplicitEvent(val eventName: String) {
    APP_LAUNCHED("app_launched"),
    SCREEN_VIEWED("screen_viewed"),
    SCREEN_CLOSED("screen_closed"),
    APP_FOREGROUNDED("app_foregrounded"),
    APP_BACKGROUNDED("app_backgrounded"),
    ON_MESSAGE_RECEIVED("on_message_received")
}
