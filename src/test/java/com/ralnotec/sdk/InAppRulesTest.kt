/*
 * Exercises the in-app rule pieces directly, without the engine or the network.
 * InAppCustomEventMatcher is fed single-group campaigns through matches(). InAppCampaignCache is
 * populated and merged, and its buckets are inspected. InAppTriggerEvaluator runs over a cache and
 * an InAppFreqCapStore whose shows and dismissals the test records by hand. InAppPendingQueue is
 * driven on a real Robolectric activity and main looper, so its delayed show and its cancellation
 * can be observed.
 */
package com.ralnotec.sdk

import android.app.Activity
import android.os.Looper
import com.ralnotec.sdk.inapp.EvalResult
import com.ralnotec.sdk.inapp.InAppCampaignCache
import com.ralnotec.sdk.inapp.InAppCustomEventMatcher
import com.ralnotec.sdk.inapp.InAppFreqCapStore
import com.ralnotec.sdk.inapp.InAppPendingQueue
import com.ralnotec.sdk.inapp.InAppTriggerEvaluator
import com.ralnotec.sdk.inapp.model.InAppCampaign
import com.ralnotec.sdk.inapp.model.InAppContent
import com.ralnotec.sdk.inapp.model.InAppCustomEvent
import com.ralnotec.sdk.inapp.model.InAppDisplayControls
import com.ralnotec.sdk.inapp.model.InAppEventGroup
import com.ralnotec.sdk.inapp.model.InAppEventRule
import com.ralnotec.sdk.inapp.model.InAppPlacement
import com.ralnotec.sdk.inapp.model.InAppPlatformPlacement
import com.ralnotec.sdk.inapp.model.InAppTrigger
import com.ralnotec.sdk.inapp.model.InAppTriggerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class InAppRulesTest : SdkTestBase() {

    /**
     * Builds a minimal MODAL campaign. A custom event is attached only when groups is given, so
     * with null groups the trigger config carries no custom event, which the matcher accepts for
     * any event.
     */
    private fun campaign(
        id: String, trigger: String = "ON_SESSION_START", priority: String = "medium",
        placement: InAppPlacement? = null, groups: List<InAppEventGroup>? = null, ignoreGap: Boolean = false,
    ) = InAppCampaign(
        campaignId = id, placement = placement,
        trigger = InAppTrigger(trigger, InAppTriggerConfig(customEvent = groups?.let { InAppCustomEvent(it) })),
        content = InAppContent("MODAL", ""),
        displayControls = InAppDisplayControls(priority = priority, ignoreGlobalGap = ignoreGap),
    )

    /**
     * Puts all rules in one group of the given match mode and tests them against event "Buy",
     * while rule() names "buy". Every passing call therefore also shows that event names compare
     * without regard to case.
     */
    private fun matches(attrs: Map<String, Any?>, vararg rules: InAppEventRule, match: String = "all") =
        InAppCustomEventMatcher.matches(campaign("c", groups = listOf(InAppEventGroup(match, rules.toList()))), "Buy", attrs)

    /**
     * Every rule targets event "buy" and attribute "x" unless attr says otherwise; valueTo is only
     * used by the between operator.
     */
    private fun rule(type: String, op: String, value: String?, valueTo: String? = null, attr: String = "x") =
        InAppEventRule("buy", attr, type, op, value, valueTo)

    /**
     * One day in milliseconds, used to place dates before and after now for the relative date
     * operators.
     */
    private val day = 86_400_000L

    @Test
    fun `custom event matcher - string, number and date operators`() {
        assertTrue(matches(mapOf("x" to "gold"), rule("string", "is", "gold")))
        assertFalse(matches(mapOf("x" to "Gold"), rule("string", "is", "gold")))
        assertTrue(matches(mapOf("x" to "silver"), rule("string", "isNot", "gold")))
        assertTrue(matches(mapOf("x" to 150), rule("number", "isMoreThan", "100")))
        assertTrue(matches(mapOf("x" to "150"), rule("number", "isMoreThan", "100")))
        assertFalse(matches(mapOf("x" to 100), rule("number", "isMoreThan", "100")))
        assertTrue(matches(mapOf("x" to 100.0), rule("number", "isAtLeast", "100")))
        assertTrue(matches(mapOf("x" to 99), rule("number", "isLessThan", "100")))
        assertTrue(matches(mapOf("x" to 100), rule("number", "isAtMost", "100")))
        assertFalse(matches(mapOf("x" to "many"), rule("number", "is", "1")))
        val now = System.currentTimeMillis()
        assertTrue(matches(mapOf("x" to now - day), rule("date", "isWithin", "7")))
        assertFalse(matches(mapOf("x" to now - 8 * day), rule("date", "isWithin", "7")))
        assertTrue(matches(mapOf("x" to now + day), rule("date", "isWithinNext", "7")))
        assertTrue(matches(mapOf("x" to now - 8 * day), rule("date", "isNotWithin", "7")))
        assertTrue(matches(mapOf("x" to "2024-01-31T12:00:00Z"), rule("date", "between", "2024-01-01", "2024-01-31")))
        assertFalse(matches(mapOf("x" to "2024-02-02"), rule("date", "between", "2024-01-01", "2024-01-31")))
    }

    @Test
    fun `custom event matcher - event names, missing attributes, any and all groups`() {
        val gold = rule("string", "is", "gold", attr = "tier")
        val big = rule("number", "isMoreThan", "100", attr = "amount")
        assertTrue(matches(mapOf("tier" to "gold", "amount" to 150), gold, big))
        assertFalse(matches(mapOf("tier" to "gold", "amount" to 50), gold, big))
        assertTrue(matches(mapOf("tier" to "gold", "amount" to 50), gold, big, match = "any"))
        assertFalse(matches(mapOf("amount" to 150), gold))
        assertFalse(matches(emptyMap(), *emptyArray()))
        assertTrue(matches(emptyMap(), InAppEventRule(event = "BUY")))
        assertFalse(InAppCustomEventMatcher.matches(campaign("c", groups = listOf(InAppEventGroup(rules = listOf(gold)))), "sell", mapOf("tier" to "gold")))
        assertTrue(InAppCustomEventMatcher.matches(campaign("c"), "anything", null))
        val twoGroups = campaign("c", groups = listOf(InAppEventGroup(rules = listOf(gold)), InAppEventGroup(rules = listOf(big))))
        assertTrue(InAppCustomEventMatcher.matches(twoGroups, "buy", mapOf("amount" to 500)))
    }

    @Test
    fun `campaign cache sorts campaigns into session, event, screen and all-screen buckets`() {
        val cache = InAppCampaignCache()
        val session = campaign("session")
        val event = campaign("event", trigger = "custom_event")
        val home = campaign("home", placement = InAppPlacement(android = InAppPlatformPlacement(screen = listOf("home", " "))))
        val all = campaign("all", placement = InAppPlacement(scope = "allScreens", android = InAppPlatformPlacement(screen = listOf("cart"))))
        cache.populate(listOf(session, event, home, all))
        assertEquals(listOf(session), cache.getSessionCandidates(setOf("home")))
        assertEquals(listOf(event), cache.getEventCandidates("anything"))
        assertEquals(listOf(home, all), cache.getScreenCandidates(setOf("home")))
        assertEquals(listOf(all), cache.getScreenCandidates(setOf("cart")))
        cache.merge(listOf(home.copy(placement = null)), deletedIds = listOf("all"))
        assertEquals(emptyList<InAppCampaign>(), cache.getScreenCandidates(setOf("home")))
        assertEquals(setOf("session", "home"), cache.getSessionCandidates(emptySet()).map { it.campaignId }.toSet())
        cache.populate(listOf(campaign("high", priority = "high"), campaign("medium"), campaign("low", priority = "low")))
        assertEquals(listOf("low", "medium", "high"), cache.getSessionCandidates(emptySet()).map { it.campaignId })
    }

    @Test
    fun `trigger evaluator - ready by priority, frequency cap, global delay deferral, no match`() {
        val cache = InAppCampaignCache()
        val store = InAppFreqCapStore(app)
        val evaluator = InAppTriggerEvaluator(cache, store)
        val high = campaign("high", priority = "high")
        val low = campaign("low", priority = "low")
        val free = campaign("free", priority = "low", ignoreGap = true)
        cache.populate(listOf(low, high))
        assertEquals(EvalResult.Ready(high), evaluator.evaluate("ON_SESSION_START", emptySet()))
        store.recordShow("high")
        assertEquals(EvalResult.Ready(low), evaluator.evaluate("ON_SESSION_START", emptySet()))
        store.globalDelayMs = 60_000
        store.recordDismiss()
        val deferred = evaluator.evaluate("ON_SESSION_START", emptySet()) as EvalResult.Deferred
        assertEquals(low, deferred.campaign)
        assertTrue(deferred.remainingMs in 59_000..60_000)
        cache.populate(listOf(free))
        assertEquals(EvalResult.Ready(free), evaluator.evaluate("ON_SESSION_START", emptySet()))
        store.recordShow("free")
        assertEquals(EvalResult.NoMatch, evaluator.evaluate("ON_SESSION_START", emptySet()))
        assertEquals(EvalResult.NoMatch, evaluator.evaluate("ON_CUSTOM_EVENT", emptySet(), eventName = null))
        assertEquals(EvalResult.NoMatch, evaluator.evaluate("ON_SOMETHING", emptySet()))
    }

    @Test
    fun `pending queue keeps the contest's winner and drops it with its activity`() {
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        val activity: Activity = controller.get()
        val queue = InAppPendingQueue()
        val shown = mutableListOf<String>()
        // Every entry uses the same activity, screen "home" and 1000 ms delay; the show lambda
        // records "id@screen" so the winner and its screen can be checked.
        fun enqueue(c: InAppCampaign, custom: Boolean) =
            queue.enqueue(c, activity, "home", custom, 1_000) { campaign, _, screen -> shown += "${campaign.campaignId}@$screen" }
        enqueue(campaign("medium"), custom = false)
        enqueue(campaign("low", priority = "low"), custom = true)   // lower ordering loses
        enqueue(campaign("tie-custom"), custom = true)              // tie: custom beats non-custom
        enqueue(campaign("tie-plain"), custom = false)              // tie: non-custom does not replace
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("tie-custom@home"), shown)

        enqueue(campaign("high", priority = "high"), custom = false)
        queue.clearForActivity(activity)
        enqueue(campaign("late"), custom = false)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("tie-custom@home"), shown)
    }
}
