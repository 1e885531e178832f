/*
 * Records one timestamped event in a conversation, with body text, an optional target address and
 * label, and participants.
 */
package net.galdavo.greywall.core.storage

data class ConversationEvent(
    val id: Long = 0,
    val conversationId: String,
    val kind: ConversationEventKind,
    val timestampEpochMillis: Long,
    val body: String,
    val targetAddress: String? = null,
    val targetLabel: String? = null,
    val participants: List<String> = emptyList(),
)
