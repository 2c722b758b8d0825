/*
 * Mutable settings for a popup: text, image, button styling and a PopupDecoration, plus optional
 * click handlers attached after construction.
 */
package com.ralnotec.sdk.model

import android.graphics.Color

class PopupConfig(
    var imageUrl: String? = null,
    var title: String,
    var body: String,
    var primaryButtonText: String,
    var primaryButtonRadius: Int,
    var secondaryButtonText: String,
    var decoration: PopupDecoration
) {
    /**
     * Both handlers stay null until addClickCallbacks runs, so callers have to null-check them
     * before invoking.
     */
    var onPrimaryClick: (() -> Unit)? = null
    var onSecondaryClick: (() -> Unit)? = null

    /**
     * Sets both handlers together, replacing any that were assigned before.
     */
    fun addClickCallbacks(primaryClick: () -> Unit, secondaryClick: () -> Unit) {
        onPrimaryClick = primaryClick
        onSecondaryClick = secondaryClick
    }

    companion object {
        /**
         * Builds a new instance on every call, so changing the returned object's vars never alters
         * later defaults. The colours are Android Color int constants.
         */
        fun defaultConfig(): PopupConfig {
            return PopupConfig(
                imageUrl = "https://cdn.example/10009/notification-consent-img.webp",
                title = "Stay in the know!",
                body = "Enable push notifications and never miss a thing.",
                primaryButtonText = "Enable Notifications",
                primaryButtonRadius = 6,
                secondaryButtonText = "Not Now",
                decoration = PopupDecoration(
                    radius = 8,
                    backgroundColor = Color.WHITE,
                    primaryColor = Color.BLUE,
                    secondaryColor = Color.LTGRAY
                )
            )
        }
    }
}
