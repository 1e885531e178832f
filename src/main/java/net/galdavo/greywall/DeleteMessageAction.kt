/*
 * Deletes a message on the IO dispatcher, then reports and refreshes. It removes the message id
 * from the shared locally deleted set only when deletion fails.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiMessage

internal class DeleteMessageAction(
  private val message: UiMessage,
  private val showMessage: (String) -> Unit,
  private val refresh: () -> Unit,
  private val controller: GreywallController,
  private val locallyDeletedMessageIds: MutableState<Set<String>>,
) {
  suspend operator fun invoke() {
    // Failure arrives as a false result; an exception here is not caught, so it skips the message
    // and the refresh.
    val deleted = withContext(Dispatchers.IO) { controller.deleteMessage(message) }
    if (!deleted) {
      // Deletion failed: show the message again
      locallyDeletedMessageIds.value = locallyDeletedMessageIds.value - message.id
      showMessage("Unable to delete message")
    } else {
      showMessage("Message deleted")
    }
    // Runs after either outcome, so the list is reloaded whatever the result.
    refresh()
  }
}
