/*
 * Resends an outgoing message part by part through the controller. Group or direct sending is
 * chosen by the message's conversation kind, and the result reports whether every part succeeded.
 */
package net.galdavo.greywall

import kotlinx.coroutines.CoroutineScope
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.SendResult
import net.galdavo.greywall.data.UiMessage

internal class RetryOutgoingMmsSent(
    private val sendParts: List<ComposerSendPart>,
    private val message: UiMessage,
    private val controller: GreywallController,
    private val skipPreflight: Boolean,
) : suspend (CoroutineScope) -> Boolean {
    // Sends the parts in order and stops at the first one that fails.
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        sendParts.forEach { part ->
            val result =
                if (message.kind == ConversationKind.GROUP) {
                    // With skipPreflight true, each part is sent with enforceMmsLimit false.
                    controller.sendGroup(
                        recipients = message.participants,
                        body = part.body,
                        attachments = part.attachments,
                        enforceMmsLimit = !skipPreflight,
                    )
                } else {
                    // Sends to the first participant, and to the message address only when
                    // participants is empty.
                    controller.sendDirect(
                        address = message.participants.firstOrNull() ?: message.address,
                        body = part.body,
                        attachments = part.attachments,
                        enforceMmsLimit = !skipPreflight,
                    )
                }
            // Parts sent before a failure are not undone. For three parts where the second fails,
            // the first stays sent, the third is never sent, and the result is false.
            if (result !is SendResult.Success) return false
        }
        // Also reached at once for an empty parts list, which counts as success.
        return true
    }
}
