/*
 * Renders one conversation message as a MessageBubble and wires each of its user actions to a
 * separate handler object, built from the shared scope, controller and callbacks. The MutableState
 * holders come from the caller and are shared by every item, so the handlers are given holders
 * rather than local state. Deletion is optimistic: the message id joins locallyDeletedMessageIds
 * before the coroutine that performs the delete is launched.
 */
package net.galdavo.greywall

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.galdavo.greywall.core.model.ConversationAuthorizationStatus
import net.galdavo.greywall.data.ContactCardPreview
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiAttachment
import net.galdavo.greywall.data.UiConversation
import net.galdavo.greywall.data.UiMessage

internal class ConversationMessageItemContent(
    private val items: List<UiMessage>,
    private val conversation: UiConversation,
    private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val controller: GreywallController,
    private val showMessage: (String) -> Unit,
    private val refresh: () -> Unit,
    private val pendingSave: MutableState<UiAttachment?>,
    private val contactCardPreview: MutableState<ContactCardPreview?>,
    private val fullScreenAttachment: MutableState<UiAttachment?>,
    private val actionMessage: MutableState<UiMessage?>,
    private val pendingMmsSendChoice: MutableState<PendingMmsSendChoice?>,
    private val locallyDeletedMessageIds: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val message = items[index]
        // Media needs both checks to pass. An unauthorized conversation hides media even for a
        // message whose mediaAllowed is true.
        MessageBubble(
            message = message,
            // Media is shown only for authorized conversations and messages that allow it.
            mediaAllowed = conversation.authorizationStatus == ConversationAuthorizationStatus.AUTHORIZED && message.mediaAllowed,
            onSave = SaveAttachmentAction(
                saveLauncher = saveLauncher,
                pendingSave = pendingSave,
            ),
            onOpenAttachment = AttachmentClickHandler(
                scope = scope,
                controller = controller,
                contactCardPreview = contactCardPreview,
                showMessage = showMessage,
                fullScreenAttachment = fullScreenAttachment,
            ),
            onMessageAction = ActionMessageSetter(
                actionMessage = actionMessage,
            ),
            onResendMessage = ResendMessageAction(
                scope = scope,
                showMessage = showMessage,
                refresh = refresh,
                controller = controller,
            ),
            onRetryMms = RetryOutgoingMmsPrompt(
                scope = scope,
                showMessage = showMessage,
                controller = controller,
                pendingMmsSendChoice = pendingMmsSendChoice,
                refresh = refresh,
            ),
            onDeleteMessage = { deleting ->
                // Hidden at once; DeleteMessageAction shows it again when the delete fails.
                locallyDeletedMessageIds.value = locallyDeletedMessageIds.value + deleting.id
                scope.launch {
                    // Runs in the launched coroutine, so composition does not wait for the delete.
                    // Because the id was added before launch, the bubble stays hidden while the
                    // delete is in progress. The same set is passed in so the action can change it
                    // afterwards.
                    DeleteMessageAction(deleting, showMessage, refresh, controller, locallyDeletedMessageIds)()
                }
            },
        )
    }
}
