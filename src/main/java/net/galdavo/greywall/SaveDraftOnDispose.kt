/*
 * Saves a conversation's draft and refreshes the view when the owning Compose disposable effect is
 * disposed.
 */
package net.galdavo.greywall

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import net.galdavo.greywall.data.GreywallController

class SaveDraftOnDispose(
    private val controller: GreywallController,
    private val conversationId: String,
    private val refresh: () -> Unit,
    private val latestDraftBody: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // The draft state is read at dispose time, so the latest typed text is saved, not the text
        // from when the effect started.
        controller.saveDraft(conversationId, latestDraftBody.value)
        refresh()
    }
}
