/*
 * Two ways to change a contact's photo through the controller by contact id. The class's update()
 * calls the controller directly on the caller's context and lets any exception reach its caller.
 * The function makes the same call, then refreshes and reports the outcome through the given
 * callbacks.
 */
package net.galdavo.greywall

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiContact

class ContactPhotoUpdate(
    private val controller: GreywallController,
    private val contact: UiContact,
    private val uri: Uri,
) {
    suspend fun update() {
        controller.updateContactPhoto(contact.id, uri)
    }
}

/**
 * Runs the photo update off the main thread; an exception from the update becomes a failure
 * message.
 */
internal suspend fun contactPhotoUpdate(
    controller: GreywallController,
    contact: UiContact,
    uri: Uri,
    refresh: () -> Unit,
    showMessage: (String) -> Unit,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            controller.updateContactPhoto(contact.id, uri)
        }
    }.onSuccess {
        // Refresh runs before the success message, and only after the IO block returns without
        // throwing.
        refresh()
        showMessage("Contact photo updated")
    }.onFailure { error ->
        showMessage(error.message ?: "Unable to update contact photo")
    }
}
