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

/**
 * Splits a composed message into the pieces sent one by one: text alone is one piece; with
 * attachments each goes in its own piece and the text rides with the first.
 */
internal fun composerSendParts(body: String, attachments: List<PickedAttachment>): List<ComposerSendPart> =
    if (attachments.isEmpty()) {
        listOf(ComposerSendPart(body, emptyList()))
    } else {
        attachments.mapIndexed { index, attachment ->
            ComposerSendPart(if (index == 0) body else "", listOf(attachment))
        }
    }
