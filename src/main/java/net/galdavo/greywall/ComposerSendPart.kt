package net.galdavo.greywall

import net.galdavo.greywall.data.PickedAttachment

/**
 * One outgoing piece of a composed message, pairing body text with the attachments sent alongside
 * it.
 */
internal data class ComposerSendPart(
    val body: String,
    val attachments: List<PickedAttachment>
)
