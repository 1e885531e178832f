/*
 * Bundles an id, message body and attachment list for composing a message.
 */
package net.galdavo.greywall.data

data class SharedComposeContent(
    val id: String,
    val body: String,
    val attachments: List<PickedAttachment>
)
