/*
 * Describes a received MMS with its sender, conversation, raw payload and retrieval fields,
 * tracked by a PendingMmsStatus.
 */
package net.galdavo.greywall.core.storage

import net.galdavo.greywall.core.model.ConversationKind

/**
 * If not passed, the id defaults to 0 and the update time to the moment of construction.
 */
data class PendingMms(
    val id: Long = 0,
    val sender: String,
    val conversationAddress: String,
    val participants: List<String>,
    val conversationKind: ConversationKind,
    val body: String,
    val rawPayload: ByteArray,
    val receivedAtEpochMillis: Long,
    val transactionId: String?,
    val contentLocation: String?,
    val subject: String?,
    val status: PendingMmsStatus,
    val lastError: String? = null,
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
    val providerMmsId: Long? = null,
    val subscriptionId: Int? = null,
    val retrievedPayload: ByteArray? = null,
)
