/*
 * Decides whether a fired custom event satisfies a campaign's customEvent trigger groups. matches
 * walks the groups and sends each rule through ruleMatches, which picks a string, number or date
 * comparison from the rule's type. The date path parses both sides with parseDate and measures its
 * windows from the current clock. The object holds no mutable state, so a result depends only on
 * the inputs and the time of the call.
 */
package com.ralnotec.sdk.inapp

import com.ralnotec.sdk.inapp.model.InAppCampaign
import com.ralnotec.sdk.inapp.model.InAppEventRule
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Evaluates an ONSITE_EVENT campaign's customEvent groups against a fired event.
 *
 * Reference for rules:
 *   - Groups are OR-joined (any group passing qualifies the campaign).
 *   - Within a group, rules are AND/OR-joined per group.contactsMatch.
 *   - Operators:
 *       string  → is, isNot
 *       number  → is, isMoreThan, isAtLeast, isLessThan, isAtMost
 *       date    → isWithin, isWithinNext, isNotWithin, between
 *                  (value = whole days for the "within" operators)
 *
 * All comparisons are case-insensitive on op + type where relevant.
 */
object InAppCustomEventMatcher {
    /**
     * One day is 86,400,000 ms, and the "within" operators multiply the rule's day count by it, so
     * a value of "7" spans 604,800,000 ms back from now or ahead of it.
     */
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    /**
     * The patterns are tried in order and the first that parses wins. SimpleDateFormat.parse
     * accepts a matching prefix, so the date-only pattern comes last; earlier, it would take full
     * timestamps and drop their time part.
     */
    private val DATE_PATTERNS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd"
    )

    /**
     * @param campaign   the campaign whose trigger is about to fire
     * @param eventName  the customer event just tracked (e.g. "contact_us_submit")
     * @param attrs      the event's properties — used as the lookup table for group
     *                   rules. Values may be any JSON scalar; strings/numbers are
     *                   coerced generously.
     */
    fun matches(
        campaign: InAppCampaign,
        eventName: String,
        attrs: Map<String, Any?>?
    ): Boolean {
        val config = campaign.trigger.config.customEvent
            ?: return true               // no custom-event config ⇒ matches
        // With no groups at all, any event qualifies.
        if (config.groups.isEmpty()) return true

        // A group with no rules never qualifies. Any contactsMatch value other than "any"
        // (compared case-insensitively) requires every rule to pass.
        return config.groups.any { group ->
            if (group.rules.isEmpty()) return@any false
            if (group.contactsMatch.equals("any", true)) {
                group.rules.any { ruleMatches(it, eventName, attrs) }
            } else {
                // "all"
                group.rules.all { ruleMatches(it, eventName, attrs) }
            }
        }
    }

    private fun ruleMatches(
        rule: InAppEventRule,
        eventName: String,
        attrs: Map<String, Any?>?
    ): Boolean {
        // Event names compare case-insensitively, and a rule with a null or blank attribute checks
        // only the event name.
        if (!eventName.equals(rule.event, ignoreCase = true)) return false
        val key = rule.attribute ?: return true      // event-only rule
        if (key.isBlank()) return true

        // A missing attribute value or a rule without an operator fails the rule. The operator is
        // lowercased, so "isMoreThan" is looked up as "ismorethan", and an unrecognised type falls
        // back to string comparison.
        val actual = attrs?.get(key) ?: return false
        val op = rule.operator?.lowercase() ?: return false
        val type = rule.type?.lowercase()

        return when (type) {
            "number" -> numberOp(op, actual, rule.value)
            "date"   -> dateOp(op, actual, rule.value, rule.valueTo)
            "string", null -> stringOp(op, actual, rule.value)
            else -> stringOp(op, actual, rule.value)
        }
    }

    /**
     * Compares the attribute's toString form with the value exactly and case-sensitively, so a
     * null value makes "is" false and "isnot" true.
     */
    private fun stringOp(op: String, actual: Any, value: String?): Boolean {
        val actualStr = actual.toString()
        return when (op) {
            "is"    -> actualStr == value
            "isnot" -> actualStr != value
            else -> false
        }
    }

    /**
     * Numbers and numeric strings both become Double, so an attribute "5" with value "5.0" passes
     * "is". If either side is not numeric, every operator fails.
     */
    private fun numberOp(op: String, actual: Any, value: String?): Boolean {
        val a = when (actual) {
            is Number -> actual.toDouble()
            else -> actual.toString().toDoubleOrNull() ?: return false
        }
        val v = value?.toDoubleOrNull() ?: return false
        return when (op) {
            "is"         -> a == v
            "ismorethan" -> a >  v
            "isatleast"  -> a >= v
            "islessthan" -> a <  v
            "isatmost"   -> a <= v
            else -> false
        }
    }

    /**
     * Window edges are inclusive. isWithin covers the past days up to now and isWithinNext the
     * days ahead from now. isNotWithin is true for any time outside the past window, including
     * future times.
     */
    private fun dateOp(op: String, actual: Any, value: String?, valueTo: String?): Boolean {
        val actualMs = parseDate(actual.toString()) ?: return false
        val now = System.currentTimeMillis()
        return when (op) {
            "iswithin" -> {
                val days = value?.toLongOrNull() ?: return false
                actualMs >= now - days * DAY_MS && actualMs <= now
            }
            "iswithinnext" -> {
                val days = value?.toLongOrNull() ?: return false
                actualMs in now..(now + days * DAY_MS)
            }
            "isnotwithin" -> {
                val days = value?.toLongOrNull() ?: return false
                actualMs !in (now - days * DAY_MS)..now
            }
            "between" -> {
                // The end bound is extended by one day, so a date-only valueTo includes that whole
                // day. A missing or unparseable bound fails the rule.
                val from = parseDate(value ?: return false) ?: return false
                val to   = parseDate(valueTo ?: return false) ?: return false
                actualMs in from..(to + DAY_MS)
            }
            else -> false
        }
    }

    /**
     * A plain integer is taken as epoch milliseconds, since it is compared directly with
     * System.currentTimeMillis. Text patterns are read in UTC, and null comes back when nothing
     * parses.
     */
    private fun parseDate(raw: String): Long? {
        // Accept a plain epoch number or one of the ISO-8601 patterns (UTC)
        raw.toLongOrNull()?.let { return it }
        for (f in DATE_PATTERNS) {
            try {
                val sdf = SimpleDateFormat(f, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                return sdf.parse(raw)?.time
            } catch (_: Exception) { /* next */ }
        }
        return null
    }
}
