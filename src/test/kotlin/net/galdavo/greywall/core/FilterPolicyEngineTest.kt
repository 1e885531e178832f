/*
 * Checks the order in which FilterPolicyEngine.evaluate applies its rules. decide builds
 * SenderFacts for one fixed number and FilterSettings from its arguments, evaluates them at time
 * 1,000 ms and returns the destination with its reason. Most cases set facts that could match more
 * than one rule, pinning which rule wins.
 */
package net.galdavo.greywall.core

import net.galdavo.greywall.core.model.DeliveryDestination.INBOX
import net.galdavo.greywall.core.model.DeliveryDestination.SPAM
import net.galdavo.greywall.core.model.FilterDecision.Reason
import net.galdavo.greywall.core.model.FilterMode
import net.galdavo.greywall.core.model.FilterSettings
import net.galdavo.greywall.core.model.SenderFacts
import net.galdavo.greywall.core.policy.FilterPolicyEngine
import org.junit.Assert.assertEquals
import org.junit.Test

class FilterPolicyEngineTest {
    private val engine = FilterPolicyEngine()

    /**
     * The defaults describe a stranger in whitelist mode with no open window; every call evaluates
     * at time 1,000.
     */
    private fun decide(
        contact: Boolean = false,
        allowed: Boolean = false,
        blocked: Boolean = false,
        mode: FilterMode = FilterMode.WHITELIST,
        openUntil: Long? = null,
    ) = engine.evaluate(SenderFacts("+15551230000", contact, allowed, blocked), FilterSettings(mode, openUntil), 1_000L)
        .let { it.destination to it.reason }

    @Test
    fun decisionsComeInTheirOrder() {
        // A block beats an open window, blacklist mode and being a contact.
        assertEquals(SPAM to Reason.EXPLICIT_BLOCK, decide(contact = true, allowed = true, blocked = true, mode = FilterMode.BLACKLIST, openUntil = 2_000L))
        // An open window admits a stranger until its (exclusive) end.
        assertEquals(INBOX to Reason.TEMPORARILY_OPEN, decide(openUntil = 1_001L))
        // An openUntil equal to the evaluation time counts as closed, so the stranger falls
        // through to the whitelist rule.
        assertEquals(SPAM to Reason.WHITELIST_UNKNOWN, decide(openUntil = 1_000L))
        // A contact in blacklist mode gets BLACKLIST_DEFAULT_ALLOW, not CONTACT, so blacklist mode
        // is decided before contact status.
        assertEquals(INBOX to Reason.BLACKLIST_DEFAULT_ALLOW, decide(contact = true, mode = FilterMode.BLACKLIST))
        // A contact that is also explicitly allowed is reported as CONTACT, so contact status wins
        // over an explicit allow.
        assertEquals(INBOX to Reason.CONTACT, decide(contact = true, allowed = true))
        assertEquals(INBOX to Reason.EXPLICIT_ALLOW, decide(allowed = true))
        assertEquals(SPAM to Reason.WHITELIST_UNKNOWN, decide())
    }
}
