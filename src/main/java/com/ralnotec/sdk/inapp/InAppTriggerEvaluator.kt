/*
 * Chooses which cached campaign, if any, an incoming trigger should show. The trigger type picks
 * the candidate lookup in the campaign cache; custom events are also filtered by name and
 * attributes. The remaining candidates are checked against the frequency cap and ranked by
 * campaign ordering. Only the top one is tested against the global delay, giving Ready, or
 * Deferred with the remaining milliseconds.
 */
package com.ralnotec.sdk.inapp

import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.inapp.model.InAppCampaign
import com.ralnotec.sdk.logger.XenoLogger

/**
 * Evaluates cached campaigns against incoming events and returns the best eligible
 * candidate with timing context for the engine to act on.
 */
internal class InAppTriggerEvaluator(
    private val cache: InAppCampaignCache,
    private val freqStore: InAppFreqCapStore,
) {

    private val logger: XenoLogger by lazy {
        XenoLogger.instance(
            this::class,
            isDebug = XenoSdk.instance?.config?.isDebug ?: false,
        )
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Evaluates [type] for the current [contexts] (and optionally [eventName] /
     * [attrs] for ON_CUSTOM_EVENT) and returns an [EvalResult].
     *
     * @param type      Trigger event type string (ON_SCREEN_VIEWED, ON_SESSION_START, ON_CUSTOM_EVENT).
     * @param contexts  Resolved screen context IDs for the current screen (may be empty).
     * @param eventName Event name for ON_CUSTOM_EVENT matching.
     * @param attrs     Event attributes for ON_CUSTOM_EVENT attribute matching.
     */
    fun evaluate(
        type: String,
        contexts: Set<String>,
        eventName: String? = null,
        attrs: Map<String, Any?>? = null,
    ): EvalResult {
        // Screen and session lookups use the resolved contexts. Custom events are looked up by
        // name alone, so contexts play no part for them.
        val candidates = when (type) {
            "ON_SCREEN_VIEWED" -> cache.getScreenCandidates(contexts)
            "ON_SESSION_START" -> cache.getSessionCandidates(contexts)
            "ON_CUSTOM_EVENT" -> {
                // return inside run leaves evaluate itself, so a custom event without a name gives
                // NoMatch before any lookup.
                val name = eventName ?: run {
                    logger.warning("evaluate ON_CUSTOM_EVENT with null eventName")
                    return EvalResult.NoMatch
                }
                // The cache narrows by event name first. The matcher then re-checks the name and
                // applies the attribute conditions.
                cache.getEventCandidates(name)
                    .filter { InAppCustomEventMatcher.matches(it, name, attrs) }
            }
            else -> {
                logger.warning("evaluate unknown trigger type=$type")
                return EvalResult.NoMatch
            }
        }

        // Only the frequency cap is applied here. The global delay is held back so a blocked best
        // campaign can come back as Deferred instead of being discarded.
        val eligible = candidates.filter { passesChecksExceptGlobalDelay(it) }
        logger.info("evaluate type=$type candidates=${candidates.size} eligible=${eligible.size}")

        // maxOrNull ranks with InAppCampaign's compareTo, the same ordering InAppPendingQueue
        // uses. An empty eligible list gives NoMatch.
        val best = eligible.maxOrNull() ?: run {
            logger.info("evaluate type=$type — no eligible campaign after delivery checks")
            return EvalResult.NoMatch
        }

        // If the best campaign is held by the global delay, lower-ranked eligible ones are not
        // tried; the result is Deferred for the best one.
        return if (freqStore.passesGlobalDelay(best)) {
            logger.info("evaluate ready best=${best.campaignId}")
            EvalResult.Ready(best)
        } else {
            val remaining = freqStore.globalDelayRemaining(best)
            logger.info("evaluate best=${best.campaignId} deferred by global delay remainingMs=$remaining")
            EvalResult.Deferred(best, remaining)
        }
    }

    // ── Private ───────────────────────────────────────────────────────────────

    private fun passesChecksExceptGlobalDelay(campaign: InAppCampaign): Boolean =
        freqStore.passesFreqCap(campaign)
}
