/*
 * Drives the whole in-app flow under Robolectric against the stub backend. startWith seeds the
 * merchant's campaigns and formats, starts the SDK, opens a resumed HostActivity and sets a user
 * so a fetch happens. shownDialog waits for the newest dialog to show. Because no page script
 * runs, pageFinished plays the page's load, and bridge takes the registered JS interface so a test
 * can press CTAs as the page would. Each test then compares the Recorder's callback log with the
 * delivery receipts the stub stored.
 */
package com.ralnotec.sdk

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.ralnotec.sdk.inapp.MergeQuarantine
import com.ralnotec.sdk.inapp.XenoInAppCallback
import com.ralnotec.sdk.inapp.XenoJSBridge
import com.ralnotec.sdk.inapp.model.InAppBackdrop
import com.ralnotec.sdk.inapp.model.InAppCampaign
import com.ralnotec.sdk.inapp.model.InAppContent
import com.ralnotec.sdk.inapp.model.InAppCustomEvent
import com.ralnotec.sdk.inapp.model.InAppDisplayControls
import com.ralnotec.sdk.inapp.model.InAppEventGroup
import com.ralnotec.sdk.inapp.model.InAppEventRule
import com.ralnotec.sdk.inapp.model.InAppFormat
import com.ralnotec.sdk.inapp.model.InAppFormats
import com.ralnotec.sdk.inapp.model.InAppPlacement
import com.ralnotec.sdk.inapp.model.InAppPlatformPlacement
import com.ralnotec.sdk.inapp.model.InAppTrigger
import com.ralnotec.sdk.inapp.model.InAppTriggerConfig
import com.ralnotec.sdk.interfaces.XenoDeepLinkListener
import com.ralnotec.sdk.interfaces.XenoPlugin
import com.ralnotec.sdk.model.XenoDeeplink
import com.ralnotec.sdk.storage.preference.CacheManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class InAppTest : SdkTestBase() {

    /**
     * Turns each callback into one "kind:campaign:…" string, so a whole ordered sequence of
     * callbacks can be checked in a single assert.
     */
    class Recorder : XenoInAppCallback {
        val calls = mutableListOf<String>()
        override fun onShown(campaignId: String) { calls += "shown:$campaignId" }
        override fun onClicked(campaignId: String, action: String, value: String?) { calls += "clicked:$campaignId:$action:$value" }
        override fun onDismissed(campaignId: String, reason: String) { calls += "dismissed:$campaignId:$reason" }
    }

    /**
     * JUnit builds a new InAppTest for every test method, so each test starts with an empty
     * recorder.
     */
    private val callback = Recorder()
    private lateinit var host: ActivityController<HostActivity>
    private lateinit var activity: Activity

    /**
     * communicationLogId is the id's hashCode, so a receipt can be tied back to its campaign by
     * recomputing it. The html is "<p>id</p>", and autoDismiss becomes the campaign's
     * autoDismissSeconds.
     */
    private fun campaign(
        id: String, trigger: String = "ON_SESSION_START", template: String = "MODAL",
        placement: InAppPlacement? = null, customEvent: InAppCustomEvent? = null, autoDismiss: Int? = null,
    ) = InAppCampaign(
        campaignId = id, communicationLogId = id.hashCode().toLong(), placement = placement,
        trigger = InAppTrigger(trigger, InAppTriggerConfig(customEvent = customEvent)),
        content = InAppContent(template, "<p>$id</p>"),
        displayControls = InAppDisplayControls(autoDismissSeconds = autoDismiss),
    )

    /** Gives the stub these campaigns, starts the SDK in a resumed activity and sets a user. */
    private fun startWith(vararg campaigns: InAppCampaign, formats: InAppFormats? = null): XenoPlugin {
        // Gson serialises the campaigns into the JSON the stub will answer with; when no formats
        // are given the merchant's formats are set to null.
        stub.merchants.getValue(KEY_A).apply {
            this.campaigns = Gson().toJsonTree(campaigns.toList()) as JsonArray
            this.formats = formats?.let { Gson().toJsonTree(it).asJsonObject }
        }
        val plugin = start()
        plugin.setInAppCallback(callback)
        host = Robolectric.buildActivity(HostActivity::class.java).setup()
        activity = host.get()
        // The first value of setUserAndWait is the success flag; waiting for a fetch means
        // campaigns have been requested before any test looks for a dialog.
        assertTrue(plugin.setUserAndWait("+91", null).first)
        waitUntil { stub.fetches.isNotEmpty() }
        return plugin
    }

    private fun shownDialog(): Dialog {
        // ShadowDialog only knows the most recent dialog, so calling this after a new show returns
        // the new one once it is visible.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    /** Does the page's part: the page finishes loading. */
    private fun pageFinished(dialog: Dialog): WebView {
        // After onPageFinished the main looper is drained, so work posted in reaction to the load
        // runs before the caller asserts.
        val webView = findWebView(dialog.window!!.decorView)!!
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://localhost/")
        shadowOf(Looper.getMainLooper()).idle()
        return webView
    }

    /**
     * The cast assumes the renderer registered a XenoJSBridge under the name "XenoNativeAndroid".
     */
    private fun bridge(webView: WebView) = shadowOf(webView).getJavascriptInterface("XenoNativeAndroid") as XenoJSBridge

    /**
     * Receipt statuses in the order the stub received them.
     */
    private fun receipts() = stub.dlrs.map { it.body["ecomDeliveryStatus"].asString }

    @Test
    fun `the session-start campaign is shown, with one impression and one dismiss receipt`() {
        // With autoDismiss 5, five seconds of looper time after the page loads close the dialog.
        // That yields one impression and one dismissed receipt, both carrying welcome's log id,
        // and the reason auto_dismiss. screen-only waits for a cart screen view, so the session
        // start never shows it.
        startWith(campaign("welcome", autoDismiss = 5), campaign("screen-only", "ON_SCREEN_VIEWED",
            placement = InAppPlacement(android = InAppPlatformPlacement(screen = listOf("cart")))))
        val dialog = shownDialog()
        pageFinished(dialog)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(dialog.isShowing)
        waitUntil { stub.dlrs.size >= 2 }
        settle()
        assertEquals(listOf("impression", "dismissed"), receipts())
        assertTrue(stub.dlrs.all { it.body["communicationLogId"].asLong == "welcome".hashCode().toLong() })
        assertEquals(listOf("shown:welcome", "dismissed:welcome:auto_dismiss"), callback.calls)
    }

    @Test
    fun `screen context shows the screen's campaign, reset context shows none, screens are registered`() {
        val home = InAppPlacement(android = InAppPlatformPlacement(screen = listOf("home")))
        val plugin = startWith(campaign("home-1", "ON_SCREEN_VIEWED", placement = home),
            campaign("home-2", "ON_SCREEN_VIEWED", placement = home))
        plugin.setInAppContext(setOf("home"))
        waitUntil { plugin.showInApp(activity); ShadowDialog.getLatestDialog()?.isShowing == true }
        val first = ShadowDialog.getLatestDialog()
        bridge(pageFinished(first)).onCtaClick("DISMISS", "")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(first.isShowing)

        plugin.resetInAppContext()
        settle(50)
        plugin.showInApp(activity)
        settle(50)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        plugin.setInAppContext(setOf("home"))
        plugin.showInApp(activity)
        assertTrue(shownDialog() !== first)
        assertEquals(listOf("shown:home-1", "clicked:home-1:DISMISS:null", "dismissed:home-1:user_dismissed"), callback.calls)

        host.pause().stop() // going to the background flushes the screen registry
        waitUntil(3) { stub.screens.containsAll(listOf("home", HostActivity::class.java.name)) }
    }

    @Test
    fun `a custom event shows the campaign whose rules it meets`() {
        // A purchase of 50 fails isMoreThan 100 and shows nothing. The 150 purchase is repeated
        // inside the wait, so the check passes as soon as one of the calls is evaluated against
        // the loaded campaign.
        val rule = InAppEventRule(event = "purchase", attribute = "amount", type = "number", operator = "isMoreThan", value = "100")
        val plugin = startWith(campaign("big-spender", "custom_event",
            customEvent = InAppCustomEvent(listOf(InAppEventGroup("all", listOf(rule))))))
        settle()
        plugin.captureEvent("purchase", mapOf("amount" to 50))
        settle(100)
        assertNull(ShadowDialog.getLatestDialog())
        waitUntil { plugin.captureEvent("purchase", mapOf("amount" to 150)); ShadowDialog.getLatestDialog()?.isShowing == true }
        pageFinished(shownDialog())
        assertEquals(listOf("shown:big-spender"), callback.calls)
    }

    @Test
    fun `a deeplink CTA reaches the listener, a backdrop tap and a configuration change dismiss`() {
        val plugin = startWith(campaign("welcome"), campaign("again"))
        val links = mutableListOf<XenoDeeplink>()
        plugin.listenDeeplink(object : XenoDeepLinkListener {
            override fun onDeepLinkReceived(deeplink: XenoDeeplink) { links += deeplink }
        })
        val dialog = shownDialog()
        val webView = pageFinished(dialog)
        bridge(webView).onCtaClick("DEEP_LINK", "app://offer")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(XenoDeeplink("app://offer", "")), links)
        assertFalse(dialog.isShowing)

        plugin.previewInApp(activity, "<p>p</p>", "MODAL")
        val backdrop = shownDialog()
        (findWebView(backdrop.window!!.decorView)!!.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(backdrop.isShowing)

        plugin.previewInApp(activity, "<p>q</p>", "MODAL")
        val rotated = shownDialog()
        plugin.onConfigurationChanged()
        assertFalse(rotated.isShowing)
        waitUntil { stub.dlrs.size >= 2 }
        settle()
        assertEquals(listOf("impression", "clicked"), receipts())
        assertEquals(listOf("shown:welcome", "clicked:welcome:DEEP_LINK:app://offer",
            "dismissed:welcome:cta", "dismissed:__xeno_preview__:backdrop"), callback.calls)
    }

    @Test
    fun `a configuration change during the trigger delay cancels the show`() {
        val late = campaign("late").let { it.copy(trigger = it.trigger.copy(config = InAppTriggerConfig(delay = 2))) }
        val plugin = startWith(late)
        waitUntil { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime > Duration.ZERO }
        plugin.onConfigurationChanged()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun `a customer change during a fetch fetches for the new customer, and the old fetch applies nothing`() {
        val merchant = stub.merchants.getValue(KEY_A)
        merchant.campaigns = Gson().toJsonTree(listOf(campaign("guest-offer"))) as JsonArray
        merchant.fetchDelayMs = 1500
        val plugin = start()
        plugin.setInAppCallback(callback)
        host = Robolectric.buildActivity(HostActivity::class.java).setup()
        assertTrue(plugin.setUserAndWait(null, null).first)
        waitUntil { stub.fetches.isNotEmpty() } // the guest's fetch waits at the stub
        merchant.campaigns = Gson().toJsonTree(listOf(campaign("member-offer"))) as JsonArray
        merchant.fetchDelayMs = 0
        assertTrue(plugin.setUserAndWait("+91", null).first)
        pageFinished(shownDialog())
        settle(2000) // the guest's fetch has answered by now
        assertEquals(CacheManager.customerId, stub.fetches.last().customerId)
        assertEquals(listOf("shown:member-offer"), callback.calls)
        val stored = app.getSharedPreferences("xeno_inapp_cache", 0).getString("campaigns_json", null)!!
        assertTrue(stored.contains("member-offer") && !stored.contains("guest-offer"))
    }

    @Test
    fun `previewInApp renders the html without receipts`() {
        val plugin = start()
        plugin.setInAppCallback(callback)
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        plugin.previewInApp(activity, "<h1>Preview</h1>", "BOTTOM_BANNER")
        val webView = pageFinished(shownDialog())
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.endsWith("<h1>Preview</h1>"))
        assertEquals(listOf("shown:__xeno_preview__"), callback.calls)
        settle()
        assertTrue(stub.dlrs.isEmpty())
    }

    @Test
    fun `the renderer applies the format's animation and backdrop, banners slide in their WebView`() {
        val formats = InAppFormats(
            modal = InAppFormat(animation = "fade_in", backdrop = InAppBackdrop("#FF0000", 50)),
            topBanner = InAppFormat(animation = "slide_down"),
        )
        val plugin = startWith(campaign("welcome"), formats = formats)
        val modal = shownDialog()
        assertEquals(R.style.Anim_FadeIn, modal.window!!.attributes.windowAnimations)
        assertEquals(Color.argb(127, 255, 0, 0), (modal.window!!.decorView.background as ColorDrawable).color)
        plugin.onConfigurationChanged()

        plugin.previewInApp(activity, "<p>b</p>", "top-banner")
        val banner = shownDialog()
        assertEquals(0, banner.window!!.attributes.windowAnimations)
        assertEquals(View.INVISIBLE, findWebView(banner.window!!.decorView)!!.visibility)
        assertEquals(Color.TRANSPARENT, (banner.window!!.decorView.background as ColorDrawable).color)
    }

    @Test
    fun `receipts queued while the flush is deferred are each sent once`() {
        startWith(campaign("welcome"))
        MergeQuarantine.isQuarantined = true
        val dialog = shownDialog()
        val bridge = bridge(pageFinished(dialog))
        bridge.onCtaClick("COPY_CODE", "SAVE10")
        bridge.onCtaClick("DISMISS", "")
        settle()
        assertTrue(stub.dlrs.isEmpty())
        MergeQuarantine.isQuarantined = false
        host.pause().stop() // background flushes the reporter
        waitUntil { stub.dlrs.size >= 3 }
        settle(1500)
        assertEquals(listOf("impression", "clicked", "dismissed"), receipts())
    }

    @Test
    fun `JS bridge CTA actions`() {
        shadowOf(app).grantPermissions() // none: PUSH_PRIMER asks
        val plugin = start()
        plugin.setInAppCallback(callback)
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        fun cta(action: String, value: String): Dialog {
            plugin.previewInApp(activity, "<p>$action</p>", "MODAL")
            val dialog = shownDialog()
            bridge(pageFinished(dialog)).onCtaClick(action, value)
            shadowOf(Looper.getMainLooper()).idle()
            return dialog
        }
        assertFalse(cta("OPEN_URL", "https://shop.example/sale").isShowing)
        assertEquals("https://shop.example/sale", shadowOf(app).nextStartedActivity.dataString)
        cta("RICH_LANDING", "https://shop.example/landing")
        assertEquals("https://shop.example/landing", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(cta("COPY_CODE", "SAVE10").isShowing)
        val clipboard = app.getSystemService(android.content.ClipboardManager::class.java)
        assertEquals("SAVE10", clipboard!!.primaryClip!!.getItemAt(0).text)
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        cta("FORM", """{"email":"a@b.io"}""")
        waitUntil { storedEvents().any { it.first == "form_submit___xeno_preview__" } }
        cta("PUSH_PRIMER", "")
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(cta("APP_RATING", "").isShowing)
        plugin.previewInApp(activity, "<form></form>", "MODAL")
        bridge(pageFinished(shownDialog())).onFormSubmit("SCREEN:promo", """{"n":"1"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(cta("DISMISS", "").isShowing)
        assertTrue(callback.calls.contains("clicked:__xeno_preview__:SCREEN:promo"))
        assertEquals("dismissed:__xeno_preview__:user_dismissed", callback.calls.last())
        settle()
        assertTrue(stub.dlrs.isEmpty())
    }
}
