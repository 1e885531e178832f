/*
 * Captures a message body and its attachments with their MMS preflight result, plus an optional
 * message being retried and whether the attachments were already compressed.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.MmsAttachmentPreflight
import net.galdavo.greywall.data.PickedAttachment
import net.galdavo.greywall.data.UiMessage

internal data class PendingMmsSendChoice(
    val body: String,
    val attachments: List<PickedAttachment>,
    val preflight: MmsAttachmentPreflight,
    val retryMessage: UiMessage? = null,
    val alreadyCompressed: Boolean = false,
)
