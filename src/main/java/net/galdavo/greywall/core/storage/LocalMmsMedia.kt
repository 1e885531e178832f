/*
 * Describes a stored MMS by provider id, direction, body and attachments.
 */
package net.galdavo.greywall.core.storage

data class LocalMmsMedia(
    val providerId: Long,
    val incoming: Boolean,
    val body: String?,
    val attachmentName: String?,
    val attachmentMimeType: String?,
    val attachmentBytes: ByteArray?,
    val updatedAtEpochMillis: Long,
    val attachments: List<LocalMmsAttachment> = attachmentBytes?.let {
        /**
         * Non-null attachmentBytes yields a one-item default list built from the single attachment
         * fields; null yields an empty list.
         */
        listOf(
            LocalMmsAttachment(
                name = attachmentName,
                mimeType = attachmentMimeType,
                bytes = it,
            ),
        )
    }.orEmpty(),
)
