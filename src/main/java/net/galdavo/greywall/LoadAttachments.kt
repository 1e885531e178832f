/*
 * Reads the picked URIs through the controller on the IO dispatcher and merges the result into the
 * attachment state held by the UI.
 */
package net.galdavo.greywall

import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.PickedAttachment

// Appends the picked attachments, or reports why they could not be read.
internal suspend fun loadAttachments(
    controller: GreywallController,
    uris: List<Uri>,
    attachments: MutableState<List<PickedAttachment>>,
    showMessage: (String) -> Unit,
) {
    // runCatching turns any exception from the read into a failed result, so the caller gets a
    // message instead of a crash.
    val result = runCatching { withContext(Dispatchers.IO) { controller.pickAttachments(uris) } }
    // New attachments are added after the existing ones. A failure leaves the list unchanged.
    result.onSuccess { attachments.value = attachments.value + it }
    // Falls back to fixed text when the exception carries no message.
    result.onFailure { showMessage(it.message ?: "Unable to read attachment") }
}
