/*
 * Tap callback that opens the conversation for a contact's only number, or otherwise stores the
 * contact in the choosing state.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState
import net.galdavo.greywall.data.UiContact

internal class ContactTapHandler(
    private val contact: UiContact,
    private val openConversation: (String) -> Unit,
    private val choosing: MutableState<UiContact?>
) : () -> Unit {
    override fun invoke() {
        // A contact with no numbers also takes the else branch.
        if (contact.numbers.size == 1) {
            openConversation(contact.numbers.single().number)
        } else {
            choosing.value = contact
        }
    }
}
