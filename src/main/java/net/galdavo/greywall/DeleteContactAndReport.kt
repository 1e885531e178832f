/*
 * Deletes a contact on Dispatchers.IO and reports the result through showMessage. On success it
 * adds the id to the locally deleted set, clears the choosing and action states, and refreshes
 * twice, 500 ms apart. A false result only shows a message.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiContact

internal suspend fun deleteContactAndReport(
    controller: GreywallController,
    contact: UiContact,
    showMessage: (String) -> Unit,
    refresh: () -> Unit,
    locallyDeletedContactIds: MutableState<Set<Long>>,
    choosing: MutableState<UiContact?>,
    actionContact: MutableState<UiContact?>
) {
    // An exception from the IO call goes to onFailure, which shows the generic text when the error
    // message is null.
    runCatching { withContext(Dispatchers.IO) { controller.deleteContact(contact.id) } }.onSuccess { deleted ->
        if (deleted) {
            locallyDeletedContactIds.value = locallyDeletedContactIds.value + contact.id
            choosing.value = null
            actionContact.value = null
            showMessage("Contact deleted")
            refresh()
            delay(500)
            refresh()
        } else {
            showMessage("Unable to delete contact")
        }
    }.onFailure { error -> showMessage(error.message ?: "Unable to delete contact") }
}
