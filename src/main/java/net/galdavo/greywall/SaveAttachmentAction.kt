/*
 * Starts saving an attachment by storing it in the pending-save state and then launching the save
 * launcher with the attachment's name as input.
 */
package net.galdavo.greywall

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import net.galdavo.greywall.data.UiAttachment

internal class SaveAttachmentAction(
    private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingSave: MutableState<UiAttachment?>
) : (UiAttachment) -> Unit {
    override fun invoke(uiAttachment: UiAttachment) {
        setPendingSave(pendingSave, uiAttachment)
        saveLauncher.launch(uiAttachment.name)
    }
}
