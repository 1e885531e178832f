/*
 * Removes a contact's local avatar, then reports through the caller's callbacks; a failure shows a
 * message and skips both refresh and dismissal.
 */
package net.galdavo.greywall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiContact

internal suspend fun clearLocalAvatar(
    controller: GreywallController,
    contact: UiContact,
    showMessage: (String) -> Unit,
    refresh: () -> Unit,
    onDismiss: () -> Unit,
) {
    runCatching {
        withContext(Dispatchers.IO) { controller.clearContactLocalAvatar(contact) }
    }.onSuccess {
        showMessage("Local avatar cleared")
        // On success the order is message, then refresh, then dismiss.
        refresh()
        onDismiss()
    }.onFailure { error ->
        showMessage(error.message ?: "Unable to clear local avatar")
    }
}
