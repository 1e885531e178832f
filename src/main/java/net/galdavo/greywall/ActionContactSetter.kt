/*
 * Callback that, when invoked, stores its captured contact into the shared action-contact state.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import net.galdavo.greywall.data.UiContact

internal class ActionContactSetter(
    private val contact: UiContact,
    private val actionContact: MutableState<UiContact?>
) : () -> Unit {
    override fun invoke() {
        actionContact.value = contact
    }
}
