/*
 * Loads a group with a new participant list, then opens the result on the group screen, refreshes
 * app state and shows feedback. The load runs on the IO dispatcher inside runCatching, so a
 * failure shows a snackbar instead of reaching the caller. That snackbar uses the error's message,
 * or a fixed fallback text when the message is null.
 */
package net.galdavo.greywall

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.MessagingStateStore
import net.galdavo.greywall.data.UiConversation

internal suspend fun updateGroup(
    controller: GreywallController,
    conversation: UiConversation,
    participants: List<String>,
    pendingConversationState: MutableState<UiConversation?>,
    conversationAddressState: MutableState<String?>,
    screenState: MutableState<Screen>,
    stateStore: MessagingStateStore,
    scope: CoroutineScope,
    roleHeldState: MutableState<Boolean>,
    permissionsGrantedState: MutableState<Boolean>,
    snackbarState: SnackbarHostState,
) {
    // Only the load is inside runCatching, so exceptions from the success steps are not turned
    // into failure feedback.
    runCatching {
        withContext(Dispatchers.IO) {
            loadConversationWithMembers(controller, conversation, participants)
        }
    }.onSuccess { updated ->
        setPendingConversation(pendingConversationState, updated)
        // The address comes from the returned conversation, not from the one passed in.
        setConversationAddress(conversationAddressState, updated.address)
        setScreen(screenState, Screen.GROUP)
        // The refresh and the "Group updated" message run only after the pending conversation,
        // address and screen are set.
        greywallAppRefresh(stateStore, scope, roleHeldState, permissionsGrantedState)
        showFeedback(scope, snackbarState, "Group updated")
    }.onFailure { error ->
        showFeedback(scope, snackbarState, error.message ?: "Unable to update group")
    }
}
