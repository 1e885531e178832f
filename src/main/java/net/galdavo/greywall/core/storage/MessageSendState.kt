/*
 * Holds a snapshot of one outgoing message's send progress, keyed by token. It records the
 * transport, provider id, part counts sent and delivered, status, last error and update time.
 * Optional local body and attachment content can also be kept.
 */
package net.galdavo.greywall.core.storage

import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.TransportKind

data class MessageSendState(
    val token: String,
    val transport: TransportKind,
    val providerId: Long,
    val partCount: Int,
    val sentParts: Int,
    val deliveredParts: Int,
    val status: MessageDeliveryStatus,
    val lastError: String?,
    val updatedAtEpochMillis: Long,
    val localBody: String? = null,
    val localAttachmentName: String? = null,
    val localAttachmentMimeType: String? = null,
    val localAttachmentBytes: ByteArray? = null,
    // Defaults to a single attachment built from the fields above when bytes are given.
    val localAttachments: List<LocalMmsAttachment> =
        localAttachmentBytes?.let {
            /**
             * The name and MIME type are passed through even when null, and with no bytes the list
             * is empty.
             */
            listOf(
                LocalMmsAttachment(
                    name = localAttachmentName,
                    mimeType = localAttachmentMimeType,
                    bytes = it,
                ),
            )
        }.orEmpty(),
)
