package net.galdavo.greywall.data

import net.galdavo.greywall.core.model.ConversationKind

/**
 * Where a provider message belongs: the conversation id (a normalized address, or "group:" plus
 * a hash for group MMS), its kind and its members.
 */
data class ConversationProjection(
    val id: String,
    val kind: ConversationKind,
    val participants: List<String>,
)
