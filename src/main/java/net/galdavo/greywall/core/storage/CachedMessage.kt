/*
 * Holds one cached message as an immutable value that also carries its conversation's
 * participants, kind and authorization status.
 */
package net.galdavo.greywall.core.storage

import net.galdavo.greywall.core.model.ConversationAuthorizationStatus
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.TransportKind

/**
 * As a data class, equality compares every field, so two records with the same id but a different
 * read flag or reaction are unequal; all properties are val, so use copy to change one.
 */
data class CachedMessage(
    val id: String,
    val conversationId: String,
    val body: String,
    val timestampEpochMillis: Long,
    val incoming: Boolean,
    val transport: TransportKind,
    val providerId: Long?,
    val read: Boolean,
    val attachmentName: String?,
    val attachments: List<CachedAttachment>,
    val sender: String,
    val senderDisplayName: String?,
    val senderPhotoThumbnailUri: String?,
    val participants: List<String>,
    val kind: ConversationKind,
    val deliveryStatus: MessageDeliveryStatus,
    val authorizationStatus: ConversationAuthorizationStatus,
    val reaction: String?,
    val mediaAllowed: Boolean,
    val pendingMmsId: Long?,
    val localEventId: Long?,
    val localEventKind: String?,
)
