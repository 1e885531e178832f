package net.galdavo.greywall

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.MessagingStateStore
import net.galdavo.greywall.data.UiConversation

// Sets the group avatar on the IO dispatcher, then refreshes and reports the outcome; a failure
// shows the error's own message when it has one.
internal suspend fun groupAvatarUpdate(
    controller: GreywallController,
    target: UiConversation,
    uri: Uri,
    store: MessagingStateStore,
    scope: CoroutineScope,
    roleHeld: MutableState<Boolean>,
    permissionsGranted: MutableState<Boolean>,
    snackbar: SnackbarHostState,
) {
    // runCatching also catches CancellationException, so a cancelled update is reported as a
    // failure rather than rethrown.
    runCatching {
        withContext(Dispatchers.IO) {
            controller.setGroupAvatar(target.address, uri)
        }
    }.onSuccess {
        // Refresh only after the avatar write succeeds, so the store reloads the new image.
        greywallAppRefresh(store, scope, roleHeld, permissionsGranted)
        showFeedback(scope, snackbar, "Group avatar updated")
    }.onFailure { error ->
        showFeedback(scope, snackbar, error.message ?: "Unable to update group avatar")
    }
}
