/*
 * Holds what a locally sent MMS shows: the text body, the first attachment's fields, and the full
 * attachment list.
 */
package net.galdavo.greywall.telephony.mms

import net.galdavo.greywall.core.storage.LocalMmsAttachment

internal data class LocalMmsDisplay(
    val body: String?,
    val attachmentName: String?,
    val attachmentMimeType: String?,
    val attachmentBytes: ByteArray?,
    val attachments: List<LocalMmsAttachment>
)
