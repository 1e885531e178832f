/*
 * Saves one attachment to a target Uri by delegating to the controller and returning its success
 * flag. SaveAttachmentAndReport runs it on the IO dispatcher.
 */
package net.galdavo.greywall

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiAttachment

internal class SaveAttachmentToUri(
    private val controller: GreywallController,
    private val attachment: UiAttachment,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        controller.saveAttachment(attachment, uri)
}
