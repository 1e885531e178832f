/*
 * Per-sender flags for a normalized address: contact, explicitly allowed, explicitly blocked.
 */
package net.galdavo.greywall.core.model

data class SenderFacts(
    val normalizedAddress: String,
    val isContact: Boolean,
    val isExplicitlyAllowed: Boolean,
    val isExplicitlyBlocked: Boolean
)
