/*
 * Holds one message in the form the UI uses, as an immutable data class whose only behaviour is
 * Kotlin's generated equals, hashCode, copy and toString.
 */
package net.galdavo.greywall.data

import net.galdavo.greywall.core.model.ConversationAuthorizationStatus
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.TransportKind

/**
 * Only the first eight values are required. Sender and participants fall back to address, which
 * makes a one-to-one message, and kind, delivery and authorization default to DIRECT, RECEIVED and
 * AUTHORIZED. senderAvatarBytes is a ByteArray, so generated equality compares it by reference.
 */
data class UiMessage(
    val id: String,
    val address: String,
    val body: String,
    val timestampEpochMillis: Long,
    val incoming: Boolean,
    val transport: TransportKind,
    val providerId: Long?,
    val read: Boolean,
    val attachmentName: String? = null,
    val attachments: List<UiAttachment> = emptyList(),
    val sender: String = address,
    val senderDisplayName: String? = null,
    val senderPhotoThumbnailUri: String? = null,
    val senderAvatarBytes: ByteArray? = null,
    val senderAvatarMimeType: String? = null,
    val participants: List<String> = listOf(address),
    val kind: ConversationKind = ConversationKind.DIRECT,
    val deliveryStatus: MessageDeliveryStatus = MessageDeliveryStatus.RECEIVED,
    val authorizationStatus: ConversationAuthorizationStatus = ConversationAuthorizationStatus.AUTHORIZED,
    val reaction: String? = null,
    val mediaAllowed: Boolean = true,
    val pendingMmsId: Long? = null,
    val localEventId: Long? = null,
    val localEventKind: UiMessageEventKind? = null
)
