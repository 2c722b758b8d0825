/*
 * Applies two display gates to in-app campaigns. One is a set of campaign IDs shown this session,
 * held in memory and lost when the process ends. The other is a global gap after the most recent
 * dismissal, whose timestamp lives in SharedPreferences so it outlasts a restart. Callers check
 * passesFreqCap and passesGlobalDelay before showing, then report with recordShow and
 * recordDismiss.
 */
package com.ralnotec.sdk.inapp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.ralnotec.sdk.inapp.model.InAppCampaign

/**
 * Enforces frequency capping for in-app campaigns:
 *   - a campaign shown once is blocked for the rest of the app session (in memory)
 *   - after any dismissal, messages wait for [globalDelayMs] (persisted to SharedPreferences)
 */
public class InAppFreqCapStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("xeno_inapp_fc", Context.MODE_PRIVATE)

    /** Campaigns shown during the current app session */
    private val shownThisSession = mutableSetOf<String>()

    /**
     * Minimum interval after the last dismissed message before another one may display.
     */
    public var globalDelayMs: Long = 3_000L

    // ── Frequency cap ─────────────────────────────────────────────────────

    /**
     * Returns true if [campaign] has not been shown yet in this session.
     */
    public fun passesFreqCap(campaign: InAppCampaign): Boolean {
        return !shownThisSession.contains(campaign.campaignId)
    }

    // ── Global delay ──────────────────────────────────────────────────────

    /**
     * Returns true if [campaign] can be displayed given the global delay.
     * [InAppDisplayControls.ignoreGlobalGap] bypasses this check.
     */
    public fun passesGlobalDelay(campaign: InAppCampaign): Boolean {
        if (campaign.displayControls.ignoreGlobalGap) return true
        // With no dismissal stored, the default of 0 makes elapsed the full current epoch time, so
        // the check passes. Otherwise elapsed must be strictly greater than globalDelayMs.
        val lastAnyDismissed = prefs.getLong("last_any_dismissed", 0L)
        val elapsed = System.currentTimeMillis() - lastAnyDismissed
        return elapsed > globalDelayMs
    }

    /** How many ms remain before the global delay allows another message. */
    public fun globalDelayRemaining(campaign: InAppCampaign): Long {
        if (campaign.displayControls.ignoreGlobalGap) return 0L
        val lastAnyDismissed = prefs.getLong("last_any_dismissed", 0L)
        val elapsed = System.currentTimeMillis() - lastAnyDismissed
        // For example, with a 3,000 ms gap and a dismissal 1,200 ms ago, this returns 1,800. Once
        // the gap has passed, the result clamps at 0.
        return maxOf(0L, globalDelayMs - elapsed)
    }

    // ── Mutations ─────────────────────────────────────────────────────────

    public fun recordShow(campaignId: String) {
        shownThisSession.add(campaignId)
    }

    public fun recordDismiss() {
        // One timestamp serves every campaign, so any dismissal restarts the gap for all of them.
        prefs.edit { putLong("last_any_dismissed", System.currentTimeMillis()) }
    }

    /** Clear all frequency-cap state. */
    public fun clearAll() {
        shownThisSession.clear()
        // Clears every key in the "xeno_inapp_fc" file, not only the dismissal time, and apply
        // writes to disk asynchronously.
        prefs.edit().clear().apply()
    }
}
