/*
 * Runs one MMS send for a chosen pending send. Attachments are prepared on the IO dispatcher, then
 * a preflight check decides whether to stop for confirmation, retry an existing outgoing message
 * or send from the composer. The composer's shared states (body, attachments, optimistic messages
 * and pending choice) are handed through to the send path.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.PickedAttachment
import net.galdavo.greywall.data.UiConversation
import net.galdavo.greywall.data.UiMessage

internal class MmsSendAction(
    private val choice: PendingMmsSendChoice,
    private val controller: GreywallController,
    private val pendingMmsSendChoice: MutableState<PendingMmsSendChoice?>,
    private val scope: CoroutineScope,
    private val showMessage: (String) -> Unit,
    private val refresh: () -> Unit,
    private val conversation: UiConversation,
    private val conversationId: String,
    private val optimisticMessages: MutableState<List<UiMessage>>,
    private val body: MutableState<String>,
    private val attachments: MutableState<List<PickedAttachment>>
) {
    /**
     * Only the preparation step is inside runCatching, so a failure there shows its message or a
     * fallback text; errors thrown by the preflight or the send calls propagate out of send.
     */
    suspend fun send() {
        runCatching {
            withContext(Dispatchers.IO) {
                MmsAttachmentCompressor(choice, controller)()
            }
        }.onSuccess { prepared ->
            val preflight = withContext(Dispatchers.IO) {
                CompressedPreflight(choice, prepared, controller)()
            }
            // A non-null preflight result means the user must confirm first; the choice is stored
            // with its compressed attachments, marked alreadyCompressed, and nothing is sent yet.
            if (preflight != null) {
                setPendingMmsSendChoice(
                    pendingMmsSendChoice,
                    choice.copy(attachments = prepared, preflight = preflight, alreadyCompressed = true),
                )
            } else if (choice.retryMessage != null) {
                // A choice carrying retryMessage re-sends that existing message with the prepared
                // attachments instead of creating a new composer message.
                retryOutgoingMmsNow(scope, showMessage, refresh, controller, choice.retryMessage, choice.body, prepared)
            } else {
                sendComposerMessage(scope, conversation, controller, conversationId, refresh, showMessage, pendingMmsSendChoice, optimisticMessages, body, attachments, choice.body, prepared)
            }
        }.onFailure { error ->
            showMessage(error.message ?: "Unable to compress attachment")
        }
    }
}
