package net.galdavo.greywall

import net.galdavo.greywall.core.model.ConversationKind

/**
 * Conversation resolved from an incoming intent, with its address, kind and participant list.
 */
private data class ConversationIntentTarget(
    val address: String,
    val kind: ConversationKind,
    val participants: List<String>
)
