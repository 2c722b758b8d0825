/*
 * User-session tests of XenoPlugin against StubBackend. setUser authenticates the SDK with the
 * merchant key, then the user, and stores the customer id in CacheManager. The tests check how
 * repeated or conflicting setUser calls are handled, how unsetUser behaves when the call fails,
 * when device token and consent are reported, persistence across simulated restarts through
 * forgetSdk(keepPreferences = true), and merchant switching. Each test checks the requests
 * StubBackend recorded (userAuths, unsets, deviceInfos) as well as cached state.
 */
package com.ralnotec.sdk

import android.Manifest
import com.ralnotec.sdk.model.XenoConfig
import com.ralnotec.sdk.network.RetrofitInstance
import com.ralnotec.sdk.storage.preference.CacheManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UserTest : SdkTestBase() {

    @Test
    fun `setUser authenticates the SDK, then the user against the backend`() {
        val plugin = start()
        // On success the message is empty.
        assertEquals(true to "", plugin.setUserAndWait("+911234", "a@x.io"))
        val auth = stub.userAuths.single()
        // The merchant StubBackend resolves from the key is the one named after the "dev@" prefix.
        assertEquals(KEY_A, auth.merchant.apiKey)
        assertEquals("a@x.io", auth.body["email"].asString)
        assertEquals(auth.customerId, CacheManager.customerId)
    }

    @Test
    fun `setUser rules - guest, identified, different user, invalid key`() {
        val plugin = start()
        assertTrue(plugin.setUserAndWait(null, null).first)
        val guestId = CacheManager.customerId
        // guest then guest: no second request
        assertEquals(true to "User already set for guest user", plugin.setUserAndWait(null, ""))
        assertEquals(1, stub.userAuths.size)
        // guest then identified: re-authenticates and replaces the guest
        assertTrue(plugin.setUserAndWait("+91", null).first)
        val identified = CacheManager.customerId
        // assertNotSame compares references, so it only checks that a new id object was stored.
        assertNotSame(guestId, identified)
        // the same identified user again goes through; the stub gives the same id
        assertTrue(plugin.setUserAndWait("+91", null).first)
        assertEquals(identified, CacheManager.customerId)
        // a different identified user is refused without a request
        assertEquals(false to "User already set. Logout before switching users.", plugin.setUserAndWait("+92", null))
        // Three requests were made: the guest, the identified user and the same user again. The
        // repeated guest and the refused switch sent none.
        assertEquals(3, stub.userAuths.size)
    }

    @Test
    fun `an unknown API key fails setUser`() {
        val plugin = start(apiKey = "dev@unknown-key")
        // SDK authentication fails for an unknown key, so the user request is never sent.
        assertEquals(false to "Failed to initialize SDK", plugin.setUserAndWait("+91", null))
        assertTrue(stub.userAuths.isEmpty())
    }

    @Test
    fun `unsetUser clears the session on success and keeps it when the call fails`() {
        val plugin = start()
        plugin.setUserAndWait("+91", null)
        val customerId = CacheManager.customerId

        // With the backend closed the unset call fails, and the session stays cached.
        stub.close()
        val failed = Result()
        plugin.unsetUser(failed)
        waitUntil { failed.done != null }
        assertFalse(failed.done!!.first)
        assertEquals(customerId, CacheManager.customerId)

        startStub() // the backend is back at another port, with no memory of the earlier tokens
        RetrofitInstance.reset()
        // Keeps the new StubBackend's list, so single() below refers to the one authentication
        // made after the backend came back.
        val user = stub.userAuths
        plugin.setUserAndWait("+91", null) // same user: re-authenticates against the new stub
        val done = Result()
        plugin.unsetUser(done)
        waitUntil { done.done != null }
        assertEquals(true to "success", done.done)
        // The unset must name the customer authenticated against the new backend.
        assertEquals(user.single().customerId, stub.unsets.single().customerId)
        assertNull(CacheManager.userAuthData)
        assertNull(CacheManager.userAuthReq)
    }

    @Test
    fun `device token and permission reach the backend once a user is set, token kept across restarts`() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val plugin = start()
        plugin.updateDeviceToken("fcm-1")
        plugin.setNotificationPermission(true)
        // Settling first shows that neither the token nor the permission is sent while no user is
        // set.
        settle()
        assertTrue(stub.deviceInfos.isEmpty()) // no user yet
        plugin.setUserAndWait("+91", null)
        waitUntil { stub.deviceInfos.isNotEmpty() }
        val info = stub.deviceInfos.last().body
        assertEquals("fcm-1", info["deviceToken"].asString)
        // A granted permission is reported as "opt_in", and after the denial below as "opt_out".
        assertEquals("opt_in", info["notificationConsent"].asString)

        // restart: a new process reads the token back
        XenoSdk.instance!!.teardown()
        forgetSdk(keepPreferences = true)
        // Denying between restarts shows that consent is read again, while the token comes back
        // from the kept preferences.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        stub.deviceInfos.clear()
        start().setUserAndWait("+91", null)
        waitUntil { stub.deviceInfos.isNotEmpty() }
        assertEquals("fcm-1", stub.deviceInfos.last().body["deviceToken"].asString)
        assertEquals("opt_out", stub.deviceInfos.last().body["notificationConsent"].asString)
    }

    @Test
    fun `the device identifier is stable and persisted`() {
        val plugin = start()
        plugin.setUserAndWait("+91", null)
        val id = plugin.ralnoTecIdentifier()
        assertEquals(36, id.length)
        XenoSdk.instance!!.teardown()
        forgetSdk(keepPreferences = true)
        start().setUserAndWait("+91", null)
        // The identifier read after the simulated restart must equal the one from before it.
        assertEquals(id, XenoSdk.instance!!.ralnoTecIdentifier())
    }

    @Test
    fun `switching merchant deactivates the old user, tears down and starts a working engine`() {
        val old = start()
        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        old.setUserAndWait("+91", null)
        // 150 events are queued under merchant A; after the switch none of them may remain in the
        // events table.
        repeat(150) { old.captureEvent("alpha_only_$it", mapOf("n" to it)) }
        val done = Result()
        XenoSdk.switchMerchant(XenoConfig("dev@$KEY_B"), done)
        waitUntil { done.done != null }
        assertTrue(done.done!!.first)
        settle()
        assertEquals(emptyList<String>(), storedEvents().map { it.first }.filter { it.startsWith("alpha_only") })
        // Backgrounding the host after the switch must still record app_backgrounded, so lifecycle
        // tracking keeps working with the new engine.
        host.pause().stop()
        waitUntil { storedEvents().any { it.first == "app_backgrounded" } }
        // The old user was unset once, under merchant A's key.
        assertEquals(KEY_A, stub.unsets.single().merchant.apiKey)
        val fresh = XenoSdk.instance
        assertNotNull(fresh)
        assertNotSame(old, fresh)
        assertTrue(fresh!!.setUserAndWait("+91", null).first)
        // The fresh engine authenticates users under merchant B's key.
        assertEquals(KEY_B, stub.userAuths.last().merchant.apiKey)
    }
}
