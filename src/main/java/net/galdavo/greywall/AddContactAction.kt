/*
 * Adds a previewed contact card through the controller on the IO dispatcher and reports the result
 * through callbacks. On success it clears the shared preview state, refreshes and confirms; any
 * thrown failure only shows its message or a fallback text.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.ContactCardPreview
import net.galdavo.greywall.data.GreywallController

internal class AddContactAction(
  private val controller: GreywallController,
  private val preview: ContactCardPreview,
  private val refresh: () -> Unit,
  private val showMessage: (String) -> Unit,
  private val contactCardPreview: MutableState<ContactCardPreview?>,
) {
  suspend operator fun invoke() {
    // The preview state is left unchanged and no refresh runs when addContactCard throws.
    runCatching { withContext(Dispatchers.IO) { controller.addContactCard(preview) } }
        .onSuccess {
          contactCardPreview.value = null
          refresh()
          showMessage("Contact added")
        }
        .onFailure { showMessage(it.message ?: "Unable to add contact") }
  }
}
