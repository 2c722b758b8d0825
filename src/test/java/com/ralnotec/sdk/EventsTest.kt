/*
 * Checks the event pipeline against the stub backend. Events recorded before any user exists are
 * sent later under the customer id. Activity lifecycle produces implicit events, and the whitelist
 * filters them. EventScheduler sends one customer's batch per flush and counts failed attempts per
 * row. AuthInterceptor re-authenticates after a 401. The tests share SdkTestBase's stub, app and
 * polling helpers, and storedEvents and rows read the local events table, so each assertion
 * compares what stays stored with what the stub received.
 */
package com.ralnotec.sdk

import com.ralnotec.sdk.core.EventScheduler
import com.ralnotec.sdk.inapp.model.InAppFetchRequest
import com.ralnotec.sdk.model.SdkAuthRequest
import com.ralnotec.sdk.model.UserAuthRequest
import com.ralnotec.sdk.model.XenoConfig
import com.ralnotec.sdk.network.RetrofitInstance
import com.ralnotec.sdk.repository.CoreRepository
import com.ralnotec.sdk.storage.preference.CacheManager
import com.ralnotec.sdk.storage.room.XenoDatabase
import com.ralnotec.sdk.storage.room.XenoEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class EventsTest : SdkTestBase() {

    @Test
    fun `captured events are sent once with the customer id, earlier ones included`() {
        val plugin = start()
        waitUntil { storedEvents().isNotEmpty() } // app_launched, before any user
        plugin.setUserAndWait("+91", null)
        plugin.captureEvent("purchase", mapOf("amount" to 5))
        waitUntil { stub.events.size >= 2 }
        settle()
        assertEquals(listOf("app_launched", "purchase"), stub.events.map { it.body["event"].asString }.sorted())
        assertTrue(stub.events.all { it.customerId == CacheManager.customerId && it.merchant.apiKey == KEY_A })
        val purchase = stub.events.first { it.body["event"].asString == "purchase" }.body
        assertEquals("explicit", purchase["eventData"].asJsonObject["event_type"].asString)
        assertTrue(purchase["eventTime"].asString.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ""")))
        waitUntil { storedEvents().isEmpty() }
    }

    @Test
    fun `activity lifecycle records screen and foreground events`() {
        start()
        Robolectric.buildActivity(HostActivity::class.java).setup().pause().stop().destroy()
        waitUntil { storedEvents().size >= 5 }
        assertEquals(
            listOf("app_backgrounded", "app_foregrounded", "app_launched", "screen_closed", "screen_viewed"),
            storedEvents().map { it.first }.sorted()
        )
    }

    @Test
    fun `the implicit-event whitelist - empty blocks all, a set passes only its members`() {
        // Each round starts its own SDK with its own whitelist. The explicit "manual" event is
        // stored either way, while an empty set blocks even app_launched. The engine is torn down
        // and forgetSdk called between rounds, since XenoSdk.initialize returns an existing engine
        // unchanged.
        for ((whitelist, expected) in listOf(
            emptySet<XenoImplicitEvent>() to listOf("manual"),
            setOf(XenoImplicitEvent.SCREEN_VIEWED) to listOf("manual", "screen_viewed"),
        )) {
            val plugin = start(config = XenoConfig("dev@$KEY_A", whiteListedImplicitEvents = whitelist))
            Robolectric.buildActivity(HostActivity::class.java).setup().pause().stop()
            plugin.captureEvent("manual")
            settle()
            assertEquals(expected, storedEvents().map { it.first }.sorted())
            XenoSdk.instance!!.teardown()
            forgetSdk(keepPreferences = false)
        }
    }

    /**
     * Writes rows straight into the events table on the IO dispatcher, bypassing capture; cmmId is
     * the customer each row is sent under, and createdAt 0 keeps the rows free of real times.
     */
    private fun insert(vararg cmmIds: Long) = runBlocking(Dispatchers.IO) {
        XenoDatabase.getInstance(app).eventDao().insert(cmmIds.map {
            XenoEvent(cmmId = it, name = "e$it", dataJson = "{}", createdAt = 0)
        }.toTypedArray())
    }

    /**
     * Rows come back in insertion order, so a list of (cmmId, attempts) shows which rows were
     * tried and which were left alone.
     */
    private fun attempts(): List<Pair<Long, Int>> =
        rows("SELECT cmmId, attempts FROM events ORDER BY id") { it.getLong(0) to it.getInt(1) }

    @Test
    fun `EventScheduler sends the dominant customer's batch and keeps failed events with attempts`() {
        CacheManager.setSdkAuthRequest(SdkAuthRequest("unknown-key"))
        val scheduler = EventScheduler(app, CoreRepository(), false)
        insert(8, 7, 7, 8, 7)
        scheduler.tryFlush()
        waitUntil { attempts().count { it.second == 1 } == 3 }
        assertTrue(stub.events.isEmpty())
        assertEquals(listOf(8L to 0, 7L to 1, 7L to 1, 8L to 0, 7L to 1), attempts())

        CacheManager.setSdkAuthRequest(SdkAuthRequest(KEY_A))
        scheduler.tryFlush()
        waitUntil { attempts().size == 2 }
        assertEquals(listOf(7L, 7L, 7L), stub.events.map { it.customerId })
        assertEquals(listOf(8L to 0, 8L to 0), attempts())
        scheduler.tryFlush()
        waitUntil { attempts().isEmpty() }
        assertEquals(listOf(7L, 7L, 7L, 8L, 8L), stub.events.map { it.customerId })
        scheduler.shutdown()
    }

    @Test
    fun `AuthInterceptor re-authenticates the user once after a 401, and not without a user`() {
        val plugin = start()
        plugin.setUserAndWait("+91", null)
        waitUntil { stub.fetches.isNotEmpty() } // in-app fetch after setUser
        stub.expireUserTokens()
        val fetch = RetrofitInstance.api.fetchActiveInapps(InAppFetchRequest()).execute()
        assertEquals(200, fetch.code())
        assertEquals(2, stub.userAuths.size)
        assertEquals(2, stub.fetches.size)

        CacheManager.userAuthData = null
        stub.expireUserTokens()
        assertEquals(401, RetrofitInstance.api.fetchActiveInapps(InAppFetchRequest()).execute().code())
        assertEquals(2, stub.userAuths.size)

        // no merchant token either: user/authenticate is refused once, then retried with a fresh one
        val auth = RetrofitInstance.api.authenticateUser(UserAuthRequest.of(null, "+92", null, "U")).execute()
        assertEquals(true, auth.body()?.success)
        assertEquals(3, stub.userAuths.size)
    }
}
