/*
 * Pairs message body text with a list of picked attachments.
 */
package net.galdavo.greywall.data

data class MmsRetryContent(
    val body: String,
    val attachments: List<PickedAttachment>
)
