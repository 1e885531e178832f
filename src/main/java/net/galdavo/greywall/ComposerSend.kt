package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.PickedAttachment
import net.galdavo.greywall.data.SendResult
import net.galdavo.greywall.data.UiAttachment
import net.galdavo.greywall.data.UiConversation
import net.galdavo.greywall.data.UiMessage

/**
 * Sends the composed text and attachments piece by piece (composerSendParts). Bubbles for the
 * pieces show at once as sending, the composer and any pending size choice clear and the draft is
 * dropped; the sends run off the main thread and stop at the first failure, whose reason is shown.
 * The stand-in bubbles go when the sends end, and the refresh brings the stored messages.
 */
internal fun sendComposerMessage(
    scope: CoroutineScope,
    conversation: UiConversation,
    controller: GreywallController,
    conversationId: String,
    refresh: () -> Unit,
    showMessage: (String) -> Unit,
    pendingMmsSendChoice: MutableState<PendingMmsSendChoice?>,
    optimisticMessages: MutableState<List<UiMessage>>,
    body: MutableState<String>,
    attachments: MutableState<List<PickedAttachment>>,
    sendBody: String,
    sendAttachments: List<PickedAttachment>,
) {
    // Each part becomes its own bubble and its own send.
    val parts = composerSendParts(sendBody, sendAttachments)
    // All bubbles share one timestamp, and the index keeps their ids apart, e.g.
    // "optimistic:<now>:0" and "optimistic:<now>:1".
    val now = System.currentTimeMillis()
    val optimistic = parts.mapIndexed { index, part ->
        UiMessage(
            id = "optimistic:$now:$index",
            address = conversation.address,
            body = part.body,
            timestampEpochMillis = now,
            incoming = false,
            transport = if (part.attachments.isEmpty() && conversation.kind == ConversationKind.DIRECT) {
                // This label is for the optimistic bubble only. A text-only piece to a direct
                // conversation shows as SMS, and any attachment or any group shows as MMS.
                TransportKind.SMS
            } else {
                TransportKind.MMS
            },
            providerId = null,
            read = true,
            attachments = part.attachments.mapIndexed { attachmentIndex, attachment ->
                UiAttachment("optimistic:$now:$index:$attachmentIndex", attachment.name, attachment.mimeType, bytes = attachment.bytes)
            },
            participants = conversation.participants,
            kind = conversation.kind,
            deliveryStatus = MessageDeliveryStatus.SENDING,
        )
    }
    // Appended, so optimistic bubbles from an earlier send that is still running stay in the list.
    optimisticMessages.value = optimisticMessages.value + optimistic
    // The composer, the pending size choice and the draft are cleared at once, before any send has
    // run.
    body.value = ""
    attachments.value = emptyList()
    setPendingMmsSendChoice(pendingMmsSendChoice, null)
    controller.clearDraft(conversationId)
    scope.launch {
        val failure = withContext(Dispatchers.IO) {
            // This stops at the first Failure, so the pieces after it are never sent. Null means
            // every piece was sent.
            parts.firstNotNullOfOrNull { part ->
                // A send that throws (e.g. an empty message) counts as a failed one.
                val result = runCatching {
                    if (conversation.kind == ConversationKind.GROUP) {
                        controller.sendGroup(conversation.participants, part.body, part.attachments)
                    } else {
                        controller.sendDirect(conversation.address, part.body, part.attachments)
                    }
                }.getOrElse { SendResult.Failure(it.message ?: "Unable to send message") }
                // Any result other than Failure counts as sent.
                result as? SendResult.Failure
            }
        }
        failure?.let { showMessage(it.reason) }
        // Removes only this call's bubbles, whether the sends succeeded or failed. Bubbles of
        // other sends still in flight stay.
        optimisticMessages.value = optimisticMessages.value - optimistic.toSet()
        // The refresh comes after the removal, so the stored messages replace the bubbles.
        refresh()
    }
}

/**
 * Sends a failed outgoing MMS again with the given (possibly compressed) body and attachments.
 * Callers come here only after the size check passed, so the send does not check again.
 */
internal fun retryOutgoingMmsNow(
    scope: CoroutineScope,
    showMessage: (String) -> Unit,
    refresh: () -> Unit,
    controller: GreywallController,
    message: UiMessage,
    body: String,
    attachments: List<PickedAttachment>,
) {
    scope.launch {
        // A throw reports its own message, and a false result reports a generic one.
        val sent = runCatching {
            // skipPreflight = true because the caller has already run the size check.
            withContext(Dispatchers.IO, RetryOutgoingMmsSent(composerSendParts(body, attachments), message, controller, skipPreflight = true))
        }
        sent.onFailure { showMessage(it.message ?: "Unable to resend MMS") }
        sent.onSuccess { if (!it) showMessage("Unable to resend MMS") }
        // The refresh runs on every outcome, so the message shows its new status.
        refresh()
    }
}

/**
 * Reads back a failed outgoing MMS and checks its size: when a piece needs the user's choice the
 * MMS waits in pendingMmsSendChoice (the "MMS attachment may be too large" dialog), else it is
 * sent again at once.
 */
internal fun promptRetryOutgoingMms(
    scope: CoroutineScope,
    showMessage: (String) -> Unit,
    controller: GreywallController,
    pendingMmsSendChoice: MutableState<PendingMmsSendChoice?>,
    refresh: () -> Unit,
    message: UiMessage,
) {
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                // With no content, withContext returns null, and the user sees "Nothing to
                // resend".
                val content = OutgoingMmsRetryContent(controller, message)(this) ?: return@withContext null
                // A non-null preflight means some piece needs the user's choice before sending.
                content to SendPartsPreflight(composerSendParts(content.body, content.attachments), controller)(this)
            }
        }.onSuccess { loaded ->
            if (loaded == null) {
                showMessage("Nothing to resend")
                return@onSuccess
            }
            val (content, preflight) = loaded
            if (preflight != null) {
                // retryMessage marks this choice as a resend of the failed message rather than a
                // new composer send.
                setPendingMmsSendChoice(
                    pendingMmsSendChoice,
                    PendingMmsSendChoice(content.body, content.attachments, preflight, retryMessage = message),
                )
            } else {
                // This launches its own coroutine, so the size check is not run a second time.
                retryOutgoingMmsNow(scope, showMessage, refresh, controller, message, content.body, content.attachments)
            }
        }.onFailure { error ->
            showMessage(error.message ?: "Unable to resend MMS")
        }
    }
}
