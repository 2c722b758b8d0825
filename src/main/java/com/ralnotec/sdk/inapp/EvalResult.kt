/*
 * Three outcomes: a campaign ready now, a campaign with remaining milliseconds, or no match.
 */
package com.ralnotec.sdk.inapp

import com.ralnotec.sdk.inapp.model.InAppCampaign

sealed class EvalResult {
    data class Ready(val campaign: InAppCampaign) : EvalResult()
    data class Deferred(val campaign: InAppCampaign, val remainingMs: Long) : EvalResult()
    object NoMatch : EvalResult()
}
