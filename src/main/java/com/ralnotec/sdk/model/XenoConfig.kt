/*
 * Carries the settings the SDK is started with, and derives from the API key its usable form and
 * whether it is a production key.
 */
package com.ralnotec.sdk.model

import com.ralnotec.sdk.XenoImplicitEvent

/**
 * Configuration information for Xeno SDK Initialization
 *
 * @property apiKey API key; a "dev@" prefix marks a non-production key
 * @property notificationSmallIcon optional custom small icon for notifications
 * @property isDebug debug flag
 * @property whiteListedImplicitEvents set of [XenoImplicitEvent]s that are allowed
 */
data class XenoConfig(
    val apiKey: String,
    val notificationSmallIcon: Int? = null,
    val isDebug: Boolean = false,
    val whiteListedImplicitEvents: Set<XenoImplicitEvent>? = null
) {

    /**
     * Removes every "dev@" occurrence, not just a leading one, so "dev@abc" becomes "abc".
     */
    internal fun sanitisedApiKey(): String = apiKey.replace("dev@", "")
    /**
     * Keys of four characters or fewer count as non-production, so "dev@" alone and "abcd" both
     * give false.
     */
    internal fun isProductionApiKey(): Boolean = apiKey.length > 4 && !apiKey.startsWith("dev@")
}
