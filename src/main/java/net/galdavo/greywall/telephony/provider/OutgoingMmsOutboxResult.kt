/*
 * Holds an outgoing MMS outbox id and an optional fallback reason, null by default.
 */
package net.galdavo.greywall.telephony.provider

data class OutgoingMmsOutboxResult(
    val id: Long,
    val fallbackReason: String? = null
)
