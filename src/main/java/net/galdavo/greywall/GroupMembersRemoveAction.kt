/*
 * Zero-argument callback that passes the member list and the selection state to removeSelected.
 */
package net.galdavo.greywall

import androidx.compose.runtime.MutableState

class GroupMembersRemoveAction(
    private val members: MutableState<List<String>>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        removeSelected(members, selected)
    }
}
