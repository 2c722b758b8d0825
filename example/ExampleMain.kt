/*
 * The README's example: one short host app. ShopActivity is the activity a host app would have;
 * ExampleMain plays the rest: it starts the stub backend (stubs/), points the SDK at it, starts
 * the SDK as the host's Application would, and runs the activity under Robolectric, which stands
 * in for the device. Robolectric runs no page script, so ExampleMain also does the in-app page's
 * part (the page finishes loading). It prints what each call returned and what the stub stored.
 *   mvn -q test -Dtest=ExampleMain -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ralnotec.example

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.gson.JsonParser
import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.interfaces.CompletionCallback
import com.ralnotec.sdk.interfaces.XenoPlugin
import com.ralnotec.sdk.model.XenoConfig
import com.ralnotec.stubs.StubBackend
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The host app's screen: identifies the shopper and tracks what they do. */
class ShopActivity : Activity() {
    lateinit var sdk: XenoPlugin
    val log = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sdk.setUser("+91", "9876543210", "asha@example.org", "Asha", callback = object : CompletionCallback {
            override fun onDone(success: Boolean, message: String) {
                log += "setUser -> success=$success message='$message'"
                sdk.captureEvent("added_to_cart", mapOf("sku" to "TSHIRT-42", "price" to 499))
                sdk.updateDeviceToken("fcm-token-example")
                sdk.setNotificationPermission(true)
            }
        })
    }

    fun onPush(message: JSONObject) = sdk.onMessageReceived(message)
}

@RunWith(RobolectricTestRunner::class)
class ExampleMain {

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun run() = StubBackend("example-key").use { stub ->
        stub.merchants.getValue("example-key").campaigns = JsonParser.parseString(
            """[{"campaignId":"welcome","communicationLogId":77,"trigger":{"trigger":"ON_SESSION_START"},
               "content":{"templateType":"MODAL","html":"<h1>Welcome!</h1>"},"displayControls":{}}]"""
        ).asJsonArray
        System.setProperty("com.ralnotec.sdk.baseUrl", stub.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // the user allowed it

        // What the host's Application.onCreate does:
        val sdk = XenoSdk.initialize(app, XenoConfig(apiKey = "dev@example-key"))

        val controller = Robolectric.buildActivity(ShopActivity::class.java)
        controller.get().sdk = sdk
        val shop = controller.setup().get()
        waitFor("setUser") { shop.log.isNotEmpty() }
        println(shop.log.single())
        println("  stub: customer ${stub.userAuths.single().customerId} authenticated for merchant ${stub.userAuths.single().merchant.apiKey}")
        println("ralnoTecIdentifier -> ${sdk.ralnoTecIdentifier()}")

        waitFor("device info") { stub.deviceInfos.isNotEmpty() }
        val device = stub.deviceInfos.last().body
        println("updateDeviceToken -> stub: deviceToken=${device["deviceToken"].asString} consent=${device["notificationConsent"].asString}")

        waitFor("events") { stub.events.any { it.body["event"].asString == "added_to_cart" } }
        println("captureEvent -> stub received: ${stub.events.map { "${it.body["event"].asString}(customer ${it.customerId})" }}")

        shop.onPush(JSONObject("""{"notification":{"title":"Flash sale","body":"50% off today"},
            "data":{"xenoDeeplink":"shop://sale","xenoPayload":"sale-1"}}"""))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("notification") { notifications.allNotifications.isNotEmpty() }
        println("onMessageReceived -> notification posted: '${notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE)}'")

        waitFor("in-app") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val page = webView(ShadowDialog.getLatestDialog().window!!.decorView)!!
        shadowOf(page).webViewClient.onPageFinished(page, "https://localhost/") // the page's part
        waitFor("impression") { stub.dlrs.isNotEmpty() }
        println("in-app 'welcome' shown -> stub receipts: ${stub.dlrs.map { "${it.body["communicationLogId"]}:${it.body["ecomDeliveryStatus"].asString}" }}")
    }
}
