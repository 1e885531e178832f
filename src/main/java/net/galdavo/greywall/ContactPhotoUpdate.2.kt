package net.galdavo.greywall

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiContact

/**
 * Runs the photo update off the main thread; any exception, including from refresh or showMessage,
 * becomes a failure message.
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
        refresh()
        showMessage("Contact photo updated")
    }.onFailure { error ->
        showMessage(error.message ?: "Unable to update contact photo")
    }
}
