/*
 * Decides whether a sender's message goes to the inbox or to spam by checking rules in a fixed
 * order, where the first match wins and sets both the destination and the reason.
 */
package net.galdavo.greywall.core.policy

import net.galdavo.greywall.core.model.DeliveryDestination
import net.galdavo.greywall.core.model.FilterDecision
import net.galdavo.greywall.core.model.FilterMode
import net.galdavo.greywall.core.model.FilterSettings
import net.galdavo.greywall.core.model.SenderFacts

class FilterPolicyEngine {
    fun evaluate(
        sender: SenderFacts,
        settings: FilterSettings,
        nowEpochMillis: Long
    ): FilterDecision {
        // Blocks are checked first, so a blocked sender goes to spam even while filtering is
        // temporarily open or in blacklist mode.
        if (sender.isExplicitlyBlocked) {
            return FilterDecision(DeliveryDestination.SPAM, FilterDecision.Reason.EXPLICIT_BLOCK)
        }

        val temporaryOpenUntil = settings.temporarilyOpenUntilEpochMillis
        // The window's end is exclusive: with an end of 1000, now 999 goes to the inbox and now
        // 1000 falls through; null means no window.
        if (temporaryOpenUntil != null && nowEpochMillis < temporaryOpenUntil) {
            return FilterDecision(DeliveryDestination.INBOX, FilterDecision.Reason.TEMPORARILY_OPEN)
        }

        if (settings.mode == FilterMode.BLACKLIST) {
            return FilterDecision(DeliveryDestination.INBOX, FilterDecision.Reason.BLACKLIST_DEFAULT_ALLOW)
        }

        if (sender.isContact) {
            return FilterDecision(DeliveryDestination.INBOX, FilterDecision.Reason.CONTACT)
        }

        if (sender.isExplicitlyAllowed) {
            return FilterDecision(DeliveryDestination.INBOX, FilterDecision.Reason.EXPLICIT_ALLOW)
        }

        return FilterDecision(DeliveryDestination.SPAM, FilterDecision.Reason.WHITELIST_UNKNOWN)
    }
}
