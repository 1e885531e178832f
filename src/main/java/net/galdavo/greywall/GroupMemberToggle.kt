/*
 * Zero-argument callback that hands one member choice's address and the shared selection state to
 * toggleGroupMember.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState

internal class GroupMemberToggle(
    private val choice: GroupMemberChoice,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        toggleGroupMember(selected, choice.address)
    }
}
