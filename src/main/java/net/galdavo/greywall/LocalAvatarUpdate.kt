/*
 * Sets a contact's local avatar from a uri through the controller on the IO dispatcher, then
 * reports the result. On success it clears avatarContact, shows a message and refreshes, in that
 * order; on failure it shows only a message.
 */
package net.galdavo.greywall

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiContact

class LocalAvatarUpdate(
    private val controller: GreywallController,
    private val contact: UiContact,
    private val uri: Uri,
    private val showMessage: (String) -> Unit,
    private val refresh: () -> Unit,
    private val avatarContact: MutableState<UiContact?>,
) {
    suspend fun update() {
        runCatching {
            withContext(Dispatchers.IO) {
                controller.setContactLocalAvatar(contact, uri)
            }
        }.onSuccess {
            // avatarContact is cleared only on success, so after a failure that contact stays in
            // the state.
            avatarContact.value = null
            showMessage("Local avatar updated")
            refresh()
        }.onFailure { error ->
            showMessage(error.message ?: "Unable to update local avatar")
        }
    }
}
