/*
 * Push tests that feed messages to XenoPlugin.onMessageReceived and check what follows. A message
 * becomes a system notification whose tap intent opens PushTracker, an on_message_received event
 * is stored, and tapping reports a click to StubBackend. Image URLs point at StubBackend, so image
 * fetches and click reports both show up in stub.imageRequests; clicks are told apart by their
 * delivery_status=clicked query. Warm taps reach the deeplink listener of a running app, while
 * cold taps go through the launcher and getInitialDeeplink. The remaining tests cover the
 * notification image's source order and Converter's reflection.
 */
package com.ralnotec.sdk

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.ralnotec.sdk.activities.PushTracker
import com.ralnotec.sdk.interfaces.XenoDeepLinkListener
import com.ralnotec.sdk.interfaces.XenoPlugin
import com.ralnotec.sdk.model.XenoDeeplink
import com.ralnotec.sdk.utils.Converter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppTask

class PushTest : SdkTestBase() {

    /**
     * Read again from the NotificationManager shadow on every access, so waits see notifications
     * posted after the call.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * The notification image and data.xenoImage use different StubBackend paths, so a test can
     * tell which of the two was fetched.
     */
    private fun message(title: String) = JSONObject().apply {
        put("notification", JSONObject().put("title", title).put("body", "Body").put("image", stub.imageUrl("big")))
        put("data", JSONObject().put("xenoDeeplink", "app://promo").put("xenoPayload", "p-1").put("xenoImage", stub.imageUrl("click")))
    }

    /** Posts a push and returns the intent its notification opens when tapped. */
    private fun tapIntent(plugin: XenoPlugin): Intent {
        plugin.onMessageReceived(message("Sale"))
        waitUntil { notifications.isNotEmpty() }
        // contentIntent is a PendingIntent; its shadow's savedIntent is the intent it wraps.
        return shadowOf(notifications.last().contentIntent).savedIntent
    }

    private val clicks get() = stub.imageRequests.filter { it.contains("delivery_status=clicked") }

    @Test
    fun `a push message shows a notification that opens PushTracker and stores the message event`() {
        val plugin = start()
        val tap = tapIntent(plugin)
        // single() requires that exactly one notification was posted by the first message.
        val shown = notifications.single()
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(PushTracker::class.java.name, tap.component!!.className)
        assertEquals("app://promo", tap.getStringExtra("xenoDeeplink"))
        assertEquals("Sale", tap.getStringExtra("notificationTitle"))
        // The same message, stored again and again, gives the same event each time.
        repeat(4) { plugin.onMessageReceived(message("Sale")) }
        // The lambda reruns the query on each call so waitUntil polls current rows. Five rows are
        // the first message plus the four repeats.
        val stored = { rows("SELECT data_json FROM events WHERE name = 'on_message_received'") { it.getString(0) } }
        waitUntil { stored().size == 5 }
        assertEquals(1, stored().distinct().size)
        // The title is put on the tap intent, but it must not be part of the stored event data.
        assertFalse(stored().first().contains("notificationTitle"))

        // Gson walks the message's Bundle; on a JVM its class loader cannot be walked, so none is set.
        plugin.onMessageReceived(RemoteMessage(Bundle().apply {
            classLoader = null
            // RemoteMessage reads its notification fields from these gcm.notification.* keys;
            // other keys become its data.
            putString("gcm.notification.title", "From Firebase")
            putString("gcm.notification.body", "Body")
            putString("xenoDeeplink", "app://fcm")
        }) as Any)
        // Notifications posted in the same millisecond share an id, so their count is not fixed.
        val titles = { notifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet() }
        // Comparing sets of titles tolerates a notification replaced by another with the same id.
        waitUntil { titles() == setOf("Sale", "From Firebase") }
    }

    @Test
    fun `a tap reaches a running app's deeplink listener and reports the click once`() {
        // Registers HostActivity under MAIN/LAUNCHER so the package manager can resolve a launch
        // intent for the app.
        registerLauncher(HostActivity::class.java)
        val plugin = start()
        Robolectric.buildActivity(HostActivity::class.java).setup()
        val received = mutableListOf<XenoDeeplink>()
        plugin.listenDeeplink(object : XenoDeepLinkListener {
            override fun onDeepLinkReceived(deeplink: XenoDeeplink) { received += deeplink }
        })
        // An app task whose base activity is HostActivity is set on the ActivityManager shadow, so
        // the app counts as running when the tap is handled.
        val task = ShadowAppTask.newInstance()
        Shadow.extract<ShadowAppTask>(task).setTaskInfo(ActivityManager.RecentTaskInfo().apply {
            baseActivity = ComponentName(app, HostActivity::class.java)
        })
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))

        Robolectric.buildActivity(PushTracker::class.java, tapIntent(plugin)).create()
        waitUntil { received.isNotEmpty() && clicks.isNotEmpty() }
        // Waiting for the first click and then settling lets a second click report arrive if one
        // would, so the count below proves there is exactly one.
        settle()
        assertEquals(listOf(XenoDeeplink("app://promo", "p-1")), received)
        assertEquals(1, clicks.size)
        // A tap delivered to the running app's listener leaves no initial deeplink behind.
        assertNull(plugin.getInitialDeeplink())
    }

    @Test
    fun `a tap on a cold start opens the launcher, which gives the initial deeplink once`() {
        registerLauncher(HostActivity::class.java)
        val plugin = start()
        val tracker = Robolectric.buildActivity(PushTracker::class.java, tapIntent(plugin)).create().get()
        // On a cold start PushTracker must start the launcher activity, carrying what the host
        // needs to yield the initial deeplink.
        val launch = shadowOf(tracker).nextStartedActivity
        assertEquals(HostActivity::class.java.name, launch.component!!.className)
        // The pause and resume cycle must not make the deeplink available again: the first read
        // returns it and the second returns null.
        Robolectric.buildActivity(HostActivity::class.java, launch).setup().pause().resume()
        assertEquals(XenoDeeplink("app://promo", "p-1"), plugin.getInitialDeeplink())
        assertNull(plugin.getInitialDeeplink())
        waitUntil { clicks.isNotEmpty() }
        settle()
        assertEquals(1, clicks.size)
    }

    @Test
    fun `the notification image is taken from android imageUrl, then image, then data`() {
        val plugin = start()
        // Priority order: notification.android.imageUrl (a), then notification.image (b), then
        // data.xenoImage (c), then data.image (d). For example, the fourth case has no
        // notification section, so c is fetched and d is ignored.
        val cases = listOf(
            """{"notification":{"android":{"imageUrl":"${stub.imageUrl("a")}"},"image":"${stub.imageUrl("b")}"},"data":{"xenoImage":"${stub.imageUrl("c")}"}}""" to "/images/a.png",
            """{"notification":{"android":{},"image":"${stub.imageUrl("b")}"},"data":{"xenoImage":"${stub.imageUrl("c")}"}}""" to "/images/b.png",
            """{"notification":{"image":"${stub.imageUrl("b")}"},"data":{"xenoImage":"${stub.imageUrl("c")}"}}""" to "/images/b.png",
            """{"data":{"xenoImage":"${stub.imageUrl("c")}","image":"${stub.imageUrl("d")}"}}""" to "/images/c.png",
            """{"notification":{"title":"t"},"data":{"xenoImage":"${stub.imageUrl("c")}","image":"${stub.imageUrl("d")}"}}""" to "/images/c.png",
            """{"notification":{"title":"t"},"data":{"image":"${stub.imageUrl("d")}"}}""" to "/images/d.png",
        )
        for ((json, expected) in cases) {
            stub.imageRequests.clear()
            // With showNotification = false the image is still fetched, and the final assertion
            // checks that no notification was posted.
            plugin.onMessageReceived(JSONObject(json), showNotification = false)
            waitUntil { stub.imageRequests.isNotEmpty() }
            // single() shows that exactly one image is requested per message, so lower-priority
            // URLs are never fetched.
            assertEquals(expected, stub.imageRequests.single())
        }
        assertEquals(0, notifications.size)
    }

    /**
     * hidden is private and never read in Kotlin; it exists so the test can check that Converter's
     * reflection picks it up.
     */
    private class Holder(val shown: String) { private val hidden = 7 }

    @Test
    fun `Converter maps an object's private properties too`() {
        assertEquals(mapOf("shown" to "s", "hidden" to 7), Converter.objectToMap(Holder("s")))
    }
}
