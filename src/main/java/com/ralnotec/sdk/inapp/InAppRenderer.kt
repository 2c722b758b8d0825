/*
 * Schedules an in-app campaign, then shows it as a full-window dialog holding a WebView that
 * renders the campaign HTML, and reports its impression and its dismissal. show() claims a single
 * slot through pendingOrShowing and remembers the reporter, ids and callbacks, so that a later
 * dismiss() can report without them being passed again. After the trigger delay, showNow() builds
 * the WebView, the JS bridge, the dialog and its backdrop, loads the page, then measures the
 * content height and matches its corner radii. Every close path ends in the dialog's dismiss
 * listener, which clears the shared handles and destroys the WebView.
 */
package com.ralnotec.sdk.inapp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Path
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.os.HandlerCompat

import com.ralnotec.sdk.R
import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.inapp.model.InAppCampaign
import com.ralnotec.sdk.inapp.model.InAppFormat
import com.ralnotec.sdk.inapp.model.InAppFormats
import com.ralnotec.sdk.logger.XenoLogger
import com.ralnotec.sdk.model.XenoDeeplink

/**
 * Renders one in-app campaign at a time as a full-screen
 * [android.app.Dialog] themed [com.ralnotec.sdk.R.style.InAppDialog_Base].
 */
internal class InAppRenderer {

    /**
     * Created lazily, so the SDK instance is read only on first use; when there is no instance,
     * debug logging is off.
     */
    private val logger by lazy {
        XenoLogger.instance(
            InAppRenderer::class,
            XenoSdk.instance?.config?.isDebug ?: false,
        )
    }

    /**
     * Live dialog handle for the currently-shown campaign. Cleared when
     * the dialog dismisses (programmatically via [dismiss], via the
     * auto-dismiss timer, the user tapping outside, etc.).
     */
    internal var currentDialog: Dialog? = null
    /**
     * Set together with currentDialog just before the dialog is shown, and cleared on every path
     * that clears currentDialog.
     */
    internal var currentCampaign: InAppCampaign? = null
    /**
     * Set synchronously in [show] and cleared when the campaign can no longer
     * be considered showing: the activity is gone when the delay elapses,
     * [dismiss], [dismissSilently] or [onConfigurationChanged] is called, the
     * dialog is cancelled or dismissed, or the WebView renderer dies.
     *
     * Invariant: true while a campaign is delayed, mid-show, or already shown.
     */
    internal var pendingOrShowing: Boolean = false

    /**
     * Captured by show() so that dismiss(), which only receives the campaign and a reason, reports
     * with the same reporter, frequency store, callback and ids as the show. They keep the values
     * of the most recent show() and are never reset.
     */
    private var activeReporter: InAppEventReporter? = null
    private var activeFreqStore: InAppFreqCapStore? = null
    private var activeCallback: XenoInAppCallback? = null
    private var activeCustomerId: String = ""
    private var activeMerchantId: String = ""
    private var activeEventCapture: ((String, Map<String, Any?>) -> Unit)? = null
    private var activeDeeplinkDispatch: ((XenoDeeplink) -> Unit)? = null
    /**
     * Read by dismiss() to skip frequency and reporter work for previews; the dialog listeners in
     * showNow use their own isPreview parameter instead.
     */
    private var activeIsPreview: Boolean = false

    /**
     * Main-thread handler — shared across all delays + auto-dismiss
     * timers.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Show a campaign. Delays the actual dialog creation by the
     * campaign's `trigger.config.delay` seconds (0 => immediate).
     *
     * @param isPreview      skip impressions, frequency capping and dismiss
     *                       reporting
     */
    fun show(
        activity: Activity,
        campaign: InAppCampaign,
        formats: InAppFormats?,
        screenName: String?,
        reporter: InAppEventReporter,
        freqStore: InAppFreqCapStore,
        callback: XenoInAppCallback?,
        customerId: String,
        merchantId: String,
        eventCapture: ((String, Map<String, Any?>) -> Unit)? = null,
        deeplinkDispatch: ((XenoDeeplink) -> Unit)? = null,
        isPreview: Boolean = false,
    ) {
        // Only one campaign in flight at a time.
        if (isShowing()) {
            logger.info("show skipped — already showing campaignId=${campaign.campaignId}")
            return
        }
        // Set before the delayed post, so a second show() during the delay window is rejected by
        // isShowing().
        pendingOrShowing = true
        activeReporter = reporter
        activeFreqStore = freqStore
        activeCallback = callback
        activeCustomerId = customerId
        activeMerchantId = merchantId
        activeEventCapture = eventCapture
        activeDeeplinkDispatch = deeplinkDispatch
        activeIsPreview = isPreview
        // Seconds become milliseconds: delay 3 gives 3000 ms, and a null delay gives 0, which
        // posts to run on the next main-loop pass.
        val delayMs = (campaign.trigger.config.delay ?: 0).toLong() * 1000L
        logger.info(
            "show scheduled campaignId=${campaign.campaignId} delayMs=$delayMs preview=$isPreview",
        )
        // The runnable runs on the main looper. The activity is compared with the tracked current
        // activity, so a screen that is still alive but no longer in front also aborts the show.
        // It is tagged with this renderer, so dismiss(), dismissSilently() and
        // onConfigurationChanged() remove it while it waits.
        HandlerCompat.postDelayed(handler, {
            // Re-check activity liveness when the delay elapses —
            // if the hosting screen was replaced in the meantime, drop
            // the render.
            if (activity.isFinishing || activity.isDestroyed ||
                ActivityTracker.currentActivity != activity
            ) {
                logger.info("show aborted — activity gone for campaignId=${campaign.campaignId}")
                pendingOrShowing = false
                return@postDelayed
            }
            // The show is counted only here, after the liveness check, so an aborted show does not
            // use up the frequency cap.
            if (!isPreview) freqStore.recordShow(campaign.campaignId)
            showNow(activity, campaign, formats, screenName, reporter, freqStore, callback, customerId, merchantId, eventCapture, deeplinkDispatch, isPreview)
        }, this, delayMs)
    }

    /**
     * Render the campaign synchronously. Invoked on the main thread
     * after the `trigger.config.delay` window elapses.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun showNow(
        activity: Activity,
        campaign: InAppCampaign,
        formats: InAppFormats?,
        screenName: String?,
        reporter: InAppEventReporter,
        freqStore: InAppFreqCapStore,
        callback: XenoInAppCallback?,
        customerId: String,
        merchantId: String,
        eventCapture: ((String, Map<String, Any?>) -> Unit)? = null,
        deeplinkDispatch: ((XenoDeeplink) -> Unit)? = null,
        isPreview: Boolean = false,
    ) {
        // 1. Template + formatting inputs
        val templateType = normalizeTemplateType(campaign.content.templateType)
        // An unrecognised template type leaves format null, so animation, backdrop colour and
        // opacity all fall back to their defaults.
        val format: InAppFormat? = when (templateType) {
            "TOP_BANNER" -> formats?.topBanner
            "BOTTOM_BANNER" -> formats?.bottomBanner
            "MODAL" -> formats?.modal
            "FULLSCREEN" -> formats?.fullscreen
            else -> null
        }

        // 2. WebView with JS bridge
        val webView = WebView(activity)
        // JavaScript must be on for the injected page script to call the bridge object; file
        // access and DOM storage are turned off for the campaign page.
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = false
        webView.settings.domStorageEnabled = false
        webView.setBackgroundColor(Color.TRANSPARENT)
        // The bridge gets this renderer and the same reporter, callback, ids, hooks and preview
        // flag as the dialog, and is exposed to the page under the name that the injected script
        // calls.
        webView.addJavascriptInterface(
            XenoJSBridge(activity, campaign, this, reporter, callback, customerId, merchantId, eventCapture, deeplinkDispatch, isPreview),
            "XenoNativeAndroid",
        )

        // 3. Sizing: the WebView is always full width; fullscreen also
        //    matches the height, every other template wraps its content.
        //    Banner height is set from the rendered content once the page
        //    loads (below).
        val metrics = activity.resources.displayMetrics
        val screenWidthPx = metrics.widthPixels
        val density = metrics.density
        val gravity = when (templateType) {
            "TOP_BANNER" -> Gravity.TOP
            "BOTTOM_BANNER" -> Gravity.BOTTOM
            else -> Gravity.CENTER
        }
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = when (templateType) {
            "FULLSCREEN" -> ViewGroup.LayoutParams.MATCH_PARENT
            else -> ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Banners with a slide animation slide the WebView in from their
        // edge once measured; everything else uses the window animation
        // resolved from the format's 'animation'.
        val animationName = format?.animation.orEmpty()
        var animationResId = resolveAnimation(animationName)
        // isSlide depends only on the animation name. For example "slide_up" on a BOTTOM_BANNER
        // gives direction 1, while "slide_up" on a MODAL gives direction 0 and stays as a window
        // animation.
        val isSlide = animationResId == R.style.Anim_SlideInTop ||
            animationResId == R.style.Anim_SlideInBottom
        // The sign is the edge the banner enters from: -1 moves it up by its own height, +1 down.
        // A TOP_BANNER with "slide_down" gives -1; a BOTTOM_BANNER with "slide_down" still gives
        // +1, because only the template picks the edge.
        val bannerSlideDir = when {
            templateType == "TOP_BANNER" && isSlide -> -1 // from above
            templateType == "BOTTOM_BANNER" && isSlide -> 1 // from below
            else -> 0
        }

        // The container fills the window and positions the WebView by gravity; taps on the
        // container outside the WebView act as backdrop taps.
        val container = FrameLayout(activity)
        val webLayoutParams = FrameLayout.LayoutParams(width, height, gravity)
        container.addView(webView, webLayoutParams)
        // A sliding banner stays hidden until its height is known (or the
        // measurement fails), then is made visible below.
        if (bannerSlideDir != 0) webView.visibility = View.INVISIBLE

        // 4. Dialog — themed InAppDialog_Base
        val dialog = Dialog(activity, R.style.InAppDialog_Base)
        // The window feature has to be requested before setContentView, because the platform does
        // not accept feature requests once content is added.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(container)
        // Being cancelable lets the back key and the container click cancel the dialog, which runs
        // the cancel listener and then the dismiss listener.
        dialog.setCancelable(true)
        // Every cancel, including the back key, is reported with reason "backdrop". Cleanup of the
        // WebView is left to the dismiss listener, which follows the cancel.
        dialog.setOnCancelListener {
            pendingOrShowing = false
            currentDialog = null
            currentCampaign = null
            // Preview mode records no dismiss.
            if (!isPreview) {
                activeFreqStore?.recordDismiss()
                reporter.queueDismiss(campaign, "backdrop", customerId, merchantId)
            }
            callback?.onDismissed(campaign.campaignId, "backdrop")
        }
        // This is the common end of every close path: cancel, the auto-dismiss timer, dismiss(),
        // dismissSilently(), onConfigurationChanged() and a dead renderer.
        dialog.setOnDismissListener {
            pendingOrShowing = false
            currentDialog = null
            currentCampaign = null
            // Done here rather than only in dismiss() so that dialogs
            // closed by the auto-dismiss timer or the user also release
            // the WebView.
            destroyWebView(webView)
        }
        // Full-window dialog without native dimming; the backdrop color
        // is applied as the window background below.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // Dimming is off, so the only backdrop is the window background colour set below.
        dialog.window?.setDimAmount(0f)

        // Slide styles animate the WebView inside the window, not the window
        // itself (its height is unknown until measured) — keep the window at
        // the no-animation slot so the two never fight over the translate.
        dialog.window?.setWindowAnimations(if (bannerSlideDir != 0) 0 else animationResId)

        // 5. Backdrop color + alpha. The format's backdrop 'opacity' is 0-100;
        // without a backdrop, fullscreen = 0.9, modal = 0.55, banners = 0.
        val backdropOpacity = format?.backdrop?.let { it.opacity / 100f }
            ?: defaultBackdropOpacity(templateType)
        // For example a backdrop opacity of 55 gives 0.55 and 0.55 * 255 = 140.25, so alpha is
        // 140; coerceIn keeps values outside 0–100 within a valid channel.
        val alpha = (backdropOpacity * 255).toInt().coerceIn(0, 255)
        // Color.parseColor throws on strings it cannot read, which is caught here; with no
        // backdrop colour, black is parsed.
        val baseColor = try {
            Color.parseColor(format?.backdrop?.color ?: "#000000")
        } catch (e: Exception) {
            logger.warning("backdrop color parse failed '${format?.backdrop?.color}', using black: ${e.message}")
            // Black with the computed alpha.
            Color.BLACK
        }
        // Only the RGB channels of the parsed colour are kept. An alpha in the colour string, such
        // as an 8-digit hex value, is replaced by the computed opacity.
        val backdropColor = Color.argb(
            alpha,
            Color.red(baseColor),
            Color.green(baseColor),
            Color.blue(baseColor),
        )
        dialog.window?.setBackgroundDrawable(ColorDrawable(backdropColor))

        // 6. Tapping outside the content cancels the dialog, except for
        // FULLSCREEN.
        if (templateType != "FULLSCREEN") {
            // A FULLSCREEN WebView fills the container, so there would be no outside area to tap
            // anyway.
            container.setOnClickListener { dialog.cancel() }
        }

        // Set before show() so that isShowing() and dismiss() can reach this dialog as soon as it
        // is on screen.
        currentDialog = dialog
        currentCampaign = campaign

        // 7. Load the inline HTML. Modal content is padded 48px top/bottom,
        // 24px left/right in a centered flex column; banners/fullscreen
        // render raw. The script maps window.XenoNative (and its alias
        // window.XenoOnSite) onto the native bridge.
        val modalWrapper = if (templateType == "MODAL") {
            "<style>html,body{margin:0;background:transparent}body{box-sizing:border-box;display:flex;flex-direction:column;align-items:center;padding:48px 24px}</style>"
        } else {
            ""
        }
        // The bridge script is placed ahead of the campaign HTML so that both objects exist before
        // any campaign script runs. For 'FORM' it collects the named inputs, skips unchecked
        // checkboxes and radios, and lets a later field with the same name overwrite an earlier
        // one.
        val fullHtml = """<script>
window.XenoNative={onCtaClick:function(a,v){
  if(a==='FORM'){
    var d={},n=document.querySelectorAll('input[name],select[name],textarea[name]');
    for(var i=0;i<n.length;i++){var e=n[i];if((e.type==='checkbox'||e.type==='radio')&&!e.checked)continue;d[e.name]=e.value;}
    XenoNativeAndroid.onFormSubmit(v||'',JSON.stringify(d));return;
  }
  XenoNativeAndroid.onCtaClick(a,v||'');
}};
window.XenoOnSite=window.XenoNative;
</script>$modalWrapper${campaign.content.html}"""

        // 8. Once the page paints, read the rendered content's height, convert
        // CSS px → real px (density) because layout params are real px, and set
        // the WebView's `height`. FULLSCREEN skips the measure.
        webView.webViewClient = object : WebViewClient() {

            // Runs once the page has finished loading; it sizes the page, matches its corner
            // radii, then reports the impression.
            override fun onPageFinished(view: WebView, url: String) {
                if (templateType != "FULLSCREEN") {
                    // The height is read 250 ms after the page finishes, which gives the page time
                    // to lay out; by then the dialog may already be gone, which is checked below.
                    handler.postDelayed({
                        view.evaluateJavascript(
                            "(function(){return Math.max(document.body.scrollHeight," +
                                "document.documentElement.scrollHeight);})()",
                        ) { value ->
                            val cssPx = value?.toFloatOrNull()
                            // evaluateJavascript returns its result as JSON text, so a failed read
                            // such as "null" does not parse and ends up here.
                            if (cssPx == null) {
                                // JS read failed — still show a sliding
                                // banner so it isn't left invisible.
                                if (bannerSlideDir != 0) view.visibility = View.VISIBLE
                                return@evaluateJavascript
                            }
                            // For example 120 CSS px at density 2.75 becomes 330 real px.
                            val px = (cssPx * density).toInt()
                            // A height of 0 leaves the WebView at WRAP_CONTENT. A dialog closed
                            // during the 250 ms wait is not touched, apart from a sliding banner
                            // being made visible.
                            if (px > 0 && dialog.isShowing) {
                                val lp = view.layoutParams as? FrameLayout.LayoutParams
                                    ?: return@evaluateJavascript
                                lp.height = px
                                view.requestLayout()
                                // Slide the banner in from its edge now that
                                // its height is known.
                                if (bannerSlideDir != 0) {
                                    // For a TOP_BANNER at 330 px the WebView starts at -330, just
                                    // above the screen, and animates to 0 over 300 ms.
                                    view.translationY = (bannerSlideDir * px).toFloat()
                                    view.visibility = View.VISIBLE
                                    view.animate()
                                        .translationY(0f)
                                        .setDuration(300)
                                        .setInterpolator(DecelerateInterpolator())
                                        .start()
                                }
                            } else if (bannerSlideDir != 0) {
                                view.visibility = View.VISIBLE
                            }
                        }
                    }, 250)
                }

                // 8b. Match the WebView's clip corners to the page's own CSS
                // border-radius so a bordered banner shows no white slivers at
                // the corners. The body's 4 corner radii are used, or else those
                // of its first child; if none is rounded, nothing is clipped.
                view.evaluateJavascript(
                    "(function(){function r(e){if(!e)return null;var s=getComputedStyle(e);" +
                        "var a=[s.borderTopLeftRadius,s.borderTopRightRadius,s.borderBottomRightRadius,s.borderBottomLeftRadius].map(function(v){return parseFloat(v)||0});" +
                        "return a.some(function(v){return v>0})?a:null;}" +
                        "var a=r(document.body)||r(document.body&&document.body.firstElementChild);" +
                        "return (a||[0,0,0,0]).join(',');})()",
                ) { value ->
                    if (value == null) return@evaluateJavascript
                    // The JS result is a JSON string, so a radius list arrives wrapped in quotes,
                    // which are trimmed. For example "12,12,0,0" gives [12, 12, 0, 0].
                    val css = value.trim('"', ' ').split(',').mapNotNull { it.toFloatOrNull() }
                    // Anything other than exactly four numbers, for example after a script error,
                    // leaves the WebView unclipped.
                    if (css.size != 4) return@evaluateJavascript
                    if (css.none { it > 0f }) return@evaluateJavascript // no rounding → don't clip
                    // At density 3, [12, 12, 0, 0] becomes [36, 36, 0, 0]; the order matches the
                    // corner order that Path.addRoundRect expects.
                    val radii = FloatArray(4) { css[it] * density } // tl, tr, br, bl in real px
                    applyCornerRadius(view, radii)
                }

                // 9. Fire impression + callback. The impression is skipped in
                // preview mode.
                logger.info("impression campaignId=${campaign.campaignId} screen=$screenName preview=$isPreview")
                // The onShown callback fires in preview mode too; only the impression report is
                // skipped.
                if (!isPreview) reporter.queueImpression(campaign, screenName, customerId, merchantId)
                callback?.onShown(campaign.campaignId)
            }

            // The OS may kill the WebView renderer under memory pressure.
            // Dismiss the dialog and return true so the host process keeps
            // running.
            override fun onRenderProcessGone(
                view: WebView?,
                detail: android.webkit.RenderProcessGoneDetail?,
            ): Boolean {
                logger.warning(
                    "WebView renderer gone (didCrash=${detail?.didCrash()}) " +
                    "campaignId=${campaign.campaignId} — dismissing, app kept alive"
                )
                // Dismissing from here runs the dismiss listener but sends no dismiss report and
                // no onDismissed callback.
                handler.post {
                    // Just dismiss — the Dialog's OnDismissListener
                    // owns the destroyWebView(…) path.
                    currentDialog?.dismiss()
                    currentDialog = null
                    currentCampaign = null
                    pendingOrShowing = false
                }
                return true
            }
        }

        // 10. Show dialog first, then load HTML
        logger.info("rendering dialog campaignId=${campaign.campaignId} template=$templateType")
        dialog.show()
        // The HTML is passed as UTF-8 text with an https base URL, which gives the page an https
        // origin instead of an opaque data origin.
        webView.loadDataWithBaseURL("https://localhost/", fullHtml, "text/html", "UTF-8", null)

        // 11. Optional auto-dismiss
        val dismissSeconds = campaign.displayControls.autoDismissSeconds ?: 0
        // Zero, negative or missing values mean the campaign stays up until the user or code
        // dismisses it.
        if (dismissSeconds > 0) {
            // For example 5 seconds posts the timer for 5000 ms. The isShowing check turns the
            // timer into a no-op when the dialog is already closed; dismissing is left to the
            // dismiss listener for cleanup.
            handler.postDelayed({
                if (dialog.isShowing) {
                    logger.info("auto-dismiss after ${dismissSeconds}s campaignId=${campaign.campaignId}")
                    if (!isPreview) {
                        activeFreqStore?.recordDismiss()
                        reporter.queueDismiss(campaign, "auto_dismiss", customerId, merchantId)
                    }
                    callback?.onDismissed(campaign.campaignId, "auto_dismiss")
                    dialog.dismiss()
                }
            }, dismissSeconds.toLong() * 1000L)
        }
    }

    /**
     * Detach, stop and destroy the WebView so its native resources are
     * released.
     */
    private fun destroyWebView(webView: WebView) {
        // Every step is wrapped, so an error never escapes from the dismiss listener that calls
        // this.
        try {
            // Detach from the view hierarchy, stop loading, drop the
            // client, blank the page, then destroy.
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.stopLoading()
            // A plain client replaces the anonymous one, so that loading the blank page below
            // cannot trigger another measurement, radius match or impression from onPageFinished.
            webView.webViewClient = WebViewClient()
            webView.loadUrl("about:blank")
            webView.removeAllViews()
            webView.destroy()
        } catch (e: Exception) {
            logger.warning("destroyWebView error: ${e.message}")
        }
    }

    /**
     * Clip to rounded corners matching the page's border-radius. A uniform
     * radius uses the simple RoundRect outline; mixed radii build a Path-based
     * outline. If that path isn't convex, falls back to the max radius as a
     * uniform round rect.
     */
    private fun applyCornerRadius(view: View, radii: FloatArray) {
        // For example [36, 36, 36, 36] is uniform, while [36, 36, 0, 0] (rounded top only) goes
        // down the Path branch.
        val uniform = radii.all { it == radii[0] }
        view.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(v: View, outline: android.graphics.Outline) {
                // The provider is queried again when the view changes size, so an unsized view
                // simply leaves the outline empty until layout.
                if (v.width <= 0 || v.height <= 0) return
                if (uniform) {
                    outline.setRoundRect(0, 0, v.width, v.height, radii[0])
                } else {
                    val path = Path()
                    path.addRoundRect(
                        0f, 0f, v.width.toFloat(), v.height.toFloat(),
                        floatArrayOf(
                            radii[0], radii[0], radii[1], radii[1],
                            radii[2], radii[2], radii[3], radii[3],
                        ),
                        Path.Direction.CW,
                    )
                    // Outline.setConvexPath accepts only convex paths, so this check keeps a
                    // concave shape away from it.
                    if (path.isConvex) {
                        outline.setConvexPath(path)
                    } else {
                        // Not convex → can't be used as an outline path.
                        // Clip uniformly at the max radius instead.
                        outline.setRoundRect(0, 0, v.width, v.height, radii.max())
                    }
                }
            }
        }
        view.clipToOutline = true
    }

    /**
     * For example " Top-Banner " becomes "top_banner" and then TOP_BANNER, while "popup" becomes
     * "POPUP", which matches no template and so takes the default branches.
     */
    private fun normalizeTemplateType(raw: String): String {
        // Normalise aliases to the four canonical template types used by
        // the renderer; anything else is upper-cased as is.
        val lower = raw.trim().lowercase().replace("-", "_")
        return when (lower) {
            "top_banner", "topbanner" -> "TOP_BANNER"
            "bottom_banner", "bottombanner" -> "BOTTOM_BANNER"
            "modal" -> "MODAL"
            "full_screen", "fullscreen" -> "FULLSCREEN"
            else -> raw.uppercase()
        }
    }

    /**
     * Used only when the format has no backdrop; banners and unknown types get a fully transparent
     * window.
     */
    private fun defaultBackdropOpacity(templateType: String): Float = when (templateType) {
        "MODAL" -> 0.55f
        "FULLSCREEN" -> 0.9f
        else -> 0f
    }

    /**
     * Only the case is normalised: "Slide_Up" resolves, but "slide-up" gives 0, which means no
     * window animation and no banner slide.
     */
    private fun resolveAnimation(animation: String): Int = when (animation.lowercase()) {
        "zoom_in", "zoomin" -> R.style.Anim_FadeIn
        "fade_in", "fadein" -> R.style.Anim_FadeIn
        "slide_up", "slideup" -> R.style.Anim_SlideInBottom
        "slide_down", "slidedown" -> R.style.Anim_SlideInTop
        else -> 0
    }

    /**
     * Whether a campaign is currently showing *or* committed to showing.
     * True during the trigger-delay window (see [pendingOrShowing]), true
     * while the dialog is on screen, false when no in-app is active.
     */
    fun isShowing(): Boolean = pendingOrShowing || (currentDialog?.isShowing == true)

    /**
     * Dismiss the current in-app campaign.
     *
     * Outside preview mode the dismiss is recorded in the frequency-cap store.
     * The `onDismissed` callback always fires.
     *
     * @param fireDismissEvent When `false`, no dismiss event is queued with
     *   the reporter. Default `true`.
     */
    fun dismiss(campaign: InAppCampaign, reason: String, fireDismissEvent: Boolean = true) {
        logger.info("dismiss campaignId=${campaign.campaignId} reason=$reason fireDismissEvent=$fireDismissEvent")
        // isShowing() can stay true until the posted block runs, because it also checks whether
        // currentDialog is still showing.
        pendingOrShowing = false
        handler.removeCallbacksAndMessages(this)
        handler.post {
            currentDialog?.dismiss()
            currentDialog = null
            currentCampaign = null
            // The preview flag, frequency store, reporter and ids come from the most recent
            // show(), not from the campaign passed in.
            if (!activeIsPreview) {
                activeFreqStore?.recordDismiss()
                if (fireDismissEvent) {
                    activeReporter?.queueDismiss(campaign, reason, activeCustomerId, activeMerchantId)
                }
            }
            activeCallback?.onDismissed(campaign.campaignId, reason)
        }
    }

    /**
     * Dismiss the dialog window WITHOUT recording a dismiss event (no reporter
     * POST, no freqStore.recordDismiss, no XenoInAppCallback.onDismissed).
     *
     * Clears [pendingOrShowing] synchronously, before the handler.post.
     */
    fun dismissSilently() {
        // As with dismiss(), the dialog's own dismiss listener still destroys the WebView.
        pendingOrShowing = false
        handler.removeCallbacksAndMessages(this)
        handler.post {
            currentDialog?.dismiss()
            currentDialog = null
            currentCampaign = null
        }
    }

    /**
     * Dismiss the current dialog and drop the renderer's handles after a
     * configuration change, without recording a dismiss event.
     */
    fun onConfigurationChanged() {
        // Unlike dismiss() and dismissSilently(), this closes the dialog at once rather than
        // posting, and the dismiss listener then destroys the WebView.
        pendingOrShowing = false
        handler.removeCallbacksAndMessages(this)
        currentDialog?.dismiss()
        currentDialog = null
        currentCampaign = null
    }
}
