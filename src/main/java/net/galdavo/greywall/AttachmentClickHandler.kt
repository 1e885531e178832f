/*
 * Routes a tapped attachment either to a contact card preview or to a full-screen view. Contact
 * cards are loaded through the controller on the IO dispatcher inside the supplied scope. The
 * loaded preview or an error text then goes to the shared state or callback passed in, while other
 * attachments go straight into the full-screen state.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.ContactCardPreview
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiAttachment
import net.galdavo.greywall.data.isContactCardAttachment

internal class AttachmentClickHandler(
    private val scope: CoroutineScope,
    private val controller: GreywallController,
    private val contactCardPreview: MutableState<ContactCardPreview?>,
    private val showMessage: (String) -> Unit,
    private val fullScreenAttachment: MutableState<UiAttachment?>
) : (UiAttachment) -> Unit {
    override fun invoke(attachment: UiAttachment) {
        if (attachment.isContactCardAttachment()) {
            // Loading runs in a coroutine so the click returns at once; any thrown error is shown
            // to the user, with a fixed text when the error carries no message.
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        controller.contactCardPreview(attachment)
                    }
                }.onSuccess { preview ->
                    setContactCardPreview(contactCardPreview, preview)
                }.onFailure { error ->
                    showMessage(error.message ?: "Unable to open contact card")
                }
            }
        } else {
            setFullScreenAttachment(fullScreenAttachment, attachment)
        }
    }
}

/**
 * Plain assignment; passing null clears the preview.
 */
internal fun setContactCardPreview(state: MutableState<ContactCardPreview?>, value: ContactCardPreview?) {
    state.value = value
}
