/*
 * Saves an attachment to a chosen Uri on the IO dispatcher. It shows a fixed message to the user
 * when the save reports failure.
 */
package net.galdavo.greywall

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiAttachment

internal class SaveAttachmentAndReport(
    private val showMessage: (String) -> Unit,
    private val controller: GreywallController,
    private val attachment: UiAttachment,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The SaveAttachmentToUri instance serves directly as withContext's block, receiving the
        // IO scope.
        val saved = withContext(Dispatchers.IO, SaveAttachmentToUri(controller, attachment, uri))
        if (!saved) showMessage("Unable to save attachment")
    }
}
