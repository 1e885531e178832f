/*
 * Clears a contact's Gravatar, then reports through the caller's callbacks; a failure only shows
 * the exception's message, or a fixed fallback when it has none.
 */
package net.galdavo.greywall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiContact

internal suspend fun clearGravatar(
    controller: GreywallController,
    contact: UiContact,
    showMessage: (String) -> Unit,
    refresh: () -> Unit,
    onDismiss: () -> Unit,
) {
    runCatching {
        // The controller call runs on the IO dispatcher, and the callbacks run back in the
        // caller's context.
        withContext(Dispatchers.IO) { controller.clearContactGravatar(contact) }
    }.onSuccess {
        showMessage("Gravatar cleared")
        refresh()
        onDismiss()
    }.onFailure { error ->
        showMessage(error.message ?: "Unable to clear Gravatar")
    }
}
