/*
 * Sorts campaigns into four buckets by placement and trigger, so that later reads only copy a
 * bucket or look up tags. populate replaces the whole contents, and merge removes deleted ids and
 * re-inserts updated campaigns. Every public method holds the instance lock, and the private
 * helpers run only inside those locked calls. As a result, a read never sees a half-applied
 * populate or merge.
 */
package com.ralnotec.sdk.inapp

import com.ralnotec.sdk.inapp.model.InAppCampaign
import java.util.PriorityQueue

/**
 * In-memory cache of in-app campaigns.
 *
 * SESSION-START READS (getSessionCandidates):
 *   Returns the campaigns that have no screen placement and no scope and are not
 *   custom-event triggered.
 *
 * SCREEN-ENCOUNTER READS (getScreenCandidates):
 *   Returns campaigns matching the given screen tags plus any campaigns with scope=allScreens.
 *
 * Both reads perform zero I/O. All public operations are [Synchronized] on the cache instance.
 */
class InAppCampaignCache {

    // Campaigns without screen placement or scope, kept in the campaigns' natural ordering.
    private val sessionQueue = PriorityQueue<InAppCampaign>()

    // Screen-indexed campaigns: screen tag → campaigns placed on that screen.
    private val screenMap = HashMap<String, MutableList<InAppCampaign>>()

    // Campaigns with scope=allScreens.
    private val anyScreenCampaigns = mutableListOf<InAppCampaign>()

    // Campaigns with a trigger of "custom_event" — returned by getEventCandidates(),
    // not included in the session queue.
    private val eventCampaigns = mutableListOf<InAppCampaign>()

    // -------------------------------------------------------------------------
    // Mutations
    // -------------------------------------------------------------------------

    @Synchronized
    fun populate(campaigns: List<InAppCampaign>) {
        // Clearing first means a second populate replaces the earlier contents instead of adding
        // to them.
        clear()
        campaigns.forEach(::addToMaps)
    }

    @Synchronized
    fun merge(newOrUpdated: List<InAppCampaign>, deletedIds: List<String>) {
        deletedIds.forEach(::removeById)
        // Each campaign is removed by id before it is re-added, so a campaign whose placement
        // changed does not keep its old bucket entry; a duplicate id in the list ends up with a
        // single entry, the last one.
        newOrUpdated.forEach { campaign ->
            removeById(campaign.campaignId)
            addToMaps(campaign)
        }
    }

    @Synchronized
    fun clear() {
        sessionQueue.clear()
        screenMap.clear()
        anyScreenCampaigns.clear()
        eventCampaigns.clear()
    }

    // -------------------------------------------------------------------------
    // Reads (zero I/O)
    // -------------------------------------------------------------------------

    /**
     * Returns a snapshot of all session-start candidates in their natural ordering. [contexts]
     * does not filter the result.
     */
    @Synchronized
    fun getSessionCandidates(contexts: Set<String>): List<InAppCampaign> =
        sessionQueue.sorted()

    /**
     * Returns campaigns placed on one of the given [contexts] plus all
     * allScreens campaigns.
     */
    @Synchronized
    fun getScreenCandidates(contexts: Set<String>): List<InAppCampaign> {
        // Tags with no entry contribute nothing. A campaign placed on two of the given tags
        // appears twice in the result, and allScreens campaigns always follow the tag-scoped ones
        // in a newly built list.
        val tagScoped = contexts.flatMap { tag -> screenMap[tag] ?: emptyList() }
        return tagScoped + anyScreenCampaigns
    }

    /**
     * True as soon as any single bucket holds an entry.
     */
    @Synchronized
    fun isPopulated(): Boolean =
        sessionQueue.isNotEmpty() || screenMap.isNotEmpty() || anyScreenCampaigns.isNotEmpty() ||
            eventCampaigns.isNotEmpty()

    /** Returns a snapshot of all custom-event-triggered campaign candidates. */
    @Synchronized
    fun getEventCandidates(eventName: String): List<InAppCampaign> =
        eventCampaigns.toList()

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private fun addToMaps(campaign: InAppCampaign) {
        val placement = campaign.placement

        // A null placement, or one with neither android nor scope, goes to the session or event
        // bucket according to the trigger.
        if (placement?.android == null && placement?.scope == null) {
            if (campaign.trigger.trigger.equals("custom_event", ignoreCase = true)) {
                eventCampaigns.add(campaign)
            } else {
                sessionQueue.add(campaign)
            }
            return
        }
        // Scope is checked before screen tags, so a campaign with scope allScreens is never
        // indexed by its android screens.
        if (placement?.scope.equals("allScreens", ignoreCase = true)) {
            anyScreenCampaigns.add(campaign)
        } else {
            placement?.android?.screen?.forEach { tag ->
                if (tag.isNotBlank()) screenMap.getOrPut(tag) { mutableListOf() }.add(campaign)
            }
        }
    }

    /**
     * Every bucket is scanned because the bucket holding an id is not recorded, so each removal
     * costs time linear in the cache size.
     */
    private fun removeById(campaignId: String) {
        sessionQueue.removeIf { it.campaignId == campaignId }
        screenMap.values.forEach { it.removeIf { c -> c.campaignId == campaignId } }
        // A screen left with no campaigns is dropped, so isPopulated does not count it.
        screenMap.values.removeAll { it.isEmpty() }
        anyScreenCampaigns.removeIf { it.campaignId == campaignId }
        eventCampaigns.removeIf { it.campaignId == campaignId }
    }
}
