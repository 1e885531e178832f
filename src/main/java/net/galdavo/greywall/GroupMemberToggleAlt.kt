package net.galdavo.greywall

import androidx.compose.runtime.MutableState

// Toggles whether the member's address is selected.
internal class GroupMemberToggleAlt(
    private val choice: GroupMemberChoice,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Same toggle as GroupMemberToggle, on the selected set of addresses.
     */
    override fun invoke() {
        toggleGroupMember(selected, choice.address)
    }
}
