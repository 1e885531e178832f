/*
 * Fetches a contact's Gravatar on the IO dispatcher and turns the sync outcome into a user
 * message. Both paths set syncing back to false, but only the success path writes the result's
 * message into status and calls refresh.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GravatarSyncOutcome
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiContact

internal suspend fun syncGravatarAndReport(
    controller: GreywallController,
    contact: UiContact,
    showMessage: (String) -> Unit,
    refresh: () -> Unit,
    onDismiss: () -> Unit,
    syncing: MutableState<Boolean>,
    status: MutableState<String>,
) {
    runCatching {
        withContext(Dispatchers.IO) { controller.syncGravatar(contact) }
    }.onSuccess { result ->
        syncing.value = false
        status.value = result.message
        // The when covers all four outcomes; for ERROR it shows the controller's own message
        // instead of fixed text.
        val message = when (result.outcome) {
            GravatarSyncOutcome.FOUND -> "Gravatar downloaded"
            GravatarSyncOutcome.NOT_FOUND -> "No Gravatar found"
            GravatarSyncOutcome.NO_EMAIL -> "No email address"
            GravatarSyncOutcome.ERROR -> result.message
        }
        showMessage(message)
        refresh()
        // Only a downloaded avatar closes the dialog; other outcomes keep it open
        if (result.outcome == GravatarSyncOutcome.FOUND) {
            onDismiss()
        }
    }.onFailure { error ->
        syncing.value = false
        // A thrown exception leaves status unchanged and skips refresh and dismissal.
        showMessage(error.message ?: "Unable to sync Gravatar")
    }
}
