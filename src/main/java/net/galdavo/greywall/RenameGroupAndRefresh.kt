/*
 * Renames a group, then refreshes app state and shows a "Group renamed" snackbar. If the rename
 * throws, the exception goes to the caller and neither the refresh nor the snackbar runs.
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

internal suspend fun renameGroupAndRefresh(
    controller: GreywallController,
    conversation: UiConversation,
    name: String,
    stateStore: MessagingStateStore,
    scope: CoroutineScope,
    roleHeldState: MutableState<Boolean>,
    permissionsGrantedState: MutableState<Boolean>,
    snackbarState: SnackbarHostState,
) {
    // The controller call runs on the IO dispatcher, off the calling thread, and must finish
    // before the refresh starts.
    withContext(Dispatchers.IO) {
        renameGroup(controller, conversation, name)
    }
    // The refresh runs after the rename, so it can pick up the new name.
    greywallAppRefresh(stateStore, scope, roleHeldState, permissionsGrantedState)
    showFeedback(scope, snackbarState, "Group renamed")
}
