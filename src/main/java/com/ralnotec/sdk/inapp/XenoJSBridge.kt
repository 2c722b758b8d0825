package com.ralnotec.sdk.inapp

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.inapp.model.InAppCampaign
import com.ralnotec.sdk.logger.XenoLogger
import com.ralnotec.sdk.model.XenoDeeplink
import com.ralnotec.sdk.utils.notification.NotificationPermissionHelper
import com.google.android.play.core.review.ReviewManagerFactory
import org.json.JSONObject

/**
 * JavaScript bridge exposed to the WebView.
 *
 * All public @JavascriptInterface methods are called from the WebView's thread —
 * UI work inside them must go through the handler (main thread).
 */
internal class XenoJSBridge(
    private val activity: Activity,
    private val campaign: InAppCampaign,
    private val renderer: InAppRenderer,
    private val reporter: InAppEventReporter,
    private val callback: XenoInAppCallback?,
    private val customerId: String,
    private val merchantId: String,
    private val eventCapture: ((String, Map<String, Any?>) -> Unit)? = null,
    private val deeplinkDispatch: ((XenoDeeplink) -> Unit)? = null,
    private val isPreview: Boolean = false
) {
    private val handler = Handler(Looper.getMainLooper())

    private val logger by lazy {
        val sdk = XenoSdk.instance
        val isDebug = sdk?.config?.isDebug == true
        XenoLogger.instance(this::class, isDebug)
    }

    // -------------------------------------------------------------------------
    // CTA click
    // -------------------------------------------------------------------------

    /**
     * Called from JS when a CTA is clicked.
     *
     * @param action  CTA action key, e.g. SCREEN, DEEP_LINK, OPEN_URL, COPY_CODE, APP_RATING, DISMISS
     * @param value   URL for DEEP_LINK/OPEN_URL/RICH_LANDING, clipboard text for COPY_CODE, JSON field values for FORM
     */
    @JavascriptInterface
    fun onCtaClick(action: String, value: String) {
        logger.info("onCtaClick campaignId=${campaign.campaignId} action=$action value=$value")
        // Action Type definitions
        // - FORM | Submit a form and optionally navigate
        // - RICH_LANDING | Open a rich landing page in a Custom Tab
        // - DEEP_LINK | Navigate using a deep link
        // - PUSH_PRIMER | Prompt push notification permission
        // - COPY_CODE | Copy a code to clipboard
        // - DISMISS | Close the in-app container
        if (!isPreview && action != "DISMISS") {
            reporter.queueClick(campaign, customerId, merchantId)
        }
        callback?.onClicked(campaign.campaignId, action, value.ifEmpty { null })

        handler.post {
            when (action) {
                "DISMISS" -> renderer.dismiss(campaign, "user_dismissed")
                "SCREEN" -> {
                    renderer.dismiss(campaign, "cta", false)
                }
                "FORM" -> {
                    // Legacy path for forms submitted via onCtaClick.
                    // Auto-dismiss; value is JSON of field values.
                    renderer.dismiss(campaign, "cta", false)
                    val fields = parseJsonToMap(value)
                    logger.info("FORM (legacy) submit campaignId=${campaign.campaignId} fields=${fields.keys}")
                    eventCapture?.invoke("form_submit_${campaign.campaignId}", fields)
                }
                "COPY_CODE" -> {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("code", value))
                    logger.info("COPY_CODE copied to clipboard")
                }
                "APP_RATING" -> {
                    renderer.dismiss(campaign, "cta", false)
                    val manager = ReviewManagerFactory.create(activity)
                    manager.requestReviewFlow().addOnCompleteListener { task ->
                        if (task.isSuccessful) manager.launchReviewFlow(activity, task.result)
                    }
                }
                "OPEN_URL" -> {
                    renderer.dismiss(campaign, "cta", false)
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)))
                    } catch (e: Exception) {
                        logger.error("OPEN_URL failed for '$value': ${e.message}")
                    }
                }
                "PUSH_PRIMER" -> {
                    renderer.dismiss(campaign, "cta", false)
                    if (!NotificationPermissionHelper.hasNotificationPermission(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            1001
                        )
                    }
                }
                "DEEP_LINK" -> {
                    renderer.dismiss(campaign, "cta", false)
                    routeDeepLink(value)
                }
                "RICH_LANDING" -> {
                    renderer.dismiss(campaign, "cta", false)
                    openInAppWebView(value)
                }
                else -> logger.warning("onCtaClick unhandled action=$action")
            }
        }
    }

    // -------------------------------------------------------------------------
    // Form submit
    // -------------------------------------------------------------------------

    /**
     * Called from JS when a form is submitted.
     *
     * @param mode       One of:
     *                     "close"                    — dismiss the sheet (default when empty)
     *                     "stay" / "reveal"          — keep sheet visible
     *                     "DEEP_LINK:<url>"           — dismiss then navigate
     *                     "SCREEN:<screenName>"       — dismiss then report SCREEN to the callback
     *                     "OPEN_URL:<url>"            — dismiss then open the URL via ACTION_VIEW
     *                     "RICH_LANDING:<url>"        — dismiss then open Chrome Custom Tab
     *                   Any other value logs a warning and dismisses.
     * @param fieldsJson JSON object of the form field values
     */
    @JavascriptInterface
    fun onFormSubmit(mode: String, fieldsJson: String) {
        val fields = parseJsonToMap(fieldsJson)
        logger.info("onFormSubmit campaignId=${campaign.campaignId} mode=$mode fields=${fields.keys}")

        if (!isPreview) {
            reporter.queueClick(campaign, customerId, merchantId)
        }
        eventCapture?.invoke("form_submit_${campaign.campaignId}", fields)
        callback?.onClicked(campaign.campaignId, "FORM", mode.ifEmpty { null })

        handler.post {
            when {
                mode.isEmpty() || mode == "close"       -> renderer.dismiss(campaign, "cta", false)
                mode == "stay" || mode == "reveal"      -> { /* keep sheet visible */ }
                mode.startsWith("DEEP_LINK:")           -> {
                    renderer.dismiss(campaign, "cta", false)
                    routeDeepLink(mode.substringAfter("DEEP_LINK:"))
                }
                mode.startsWith("SCREEN:")              -> {
                    renderer.dismiss(campaign, "cta", false)
                    callback?.onClicked(campaign.campaignId, "SCREEN", mode.substringAfter("SCREEN:"))
                }
                mode.startsWith("OPEN_URL:")            -> {
                    renderer.dismiss(campaign, "cta", false)
                    val url = mode.substringAfter("OPEN_URL:")
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        logger.error("FORM OPEN_URL failed for '$url': ${e.message}")
                    }
                }
                mode.startsWith("RICH_LANDING:")        -> {
                    renderer.dismiss(campaign, "cta", false)
                    openInAppWebView(mode.substringAfter("RICH_LANDING:"))
                }
                else -> {
                    logger.warning("onFormSubmit unknown mode='$mode' — closing")
                    renderer.dismiss(campaign, "cta", false)
                }
            }
        }
    }

    private fun routeDeepLink(value: String) {
        val dispatch = deeplinkDispatch
        if (dispatch != null) {
            logger.info("DEEP_LINK dispatched to listener: $value")
            dispatch(XenoDeeplink(value, ""))
        } else {
            // No listener registered — fall back to ACTION_VIEW so the URL
            // still resolves via the OS (works for http(s) and any custom
            // scheme the host app itself handles in an <intent-filter>).
            logger.info("DEEP_LINK no listener, falling back to ACTION_VIEW: $value")
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)))
            } catch (e: Exception) {
                logger.error("DEEP_LINK ACTION_VIEW failed: ${e.message}")
            }
        }
    }

    private fun openInAppWebView(url: String) {
        try {
            CustomTabsIntent.Builder()
                .build()
                .launchUrl(activity, Uri.parse(url))
        } catch (e: Exception) {
            logger.warning("RICH_LANDING custom tab failed, falling back to ACTION_VIEW: ${e.message}")
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e2: Exception) {
                logger.error("RICH_LANDING ACTION_VIEW fallback failed: ${e2.message}")
            }
        }
    }

    private fun parseJsonToMap(json: String): Map<String, Any?> {
        return try {
            val obj = JSONObject(json)
            val map = mutableMapOf<String, Any?>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                obj.opt(key)?.let { map[key] = it }
            }
            map
        } catch (e: Exception) {
            logger.warning("parseJsonToMap failed: ${e.message}")
            emptyMap()
        }
    }
}
