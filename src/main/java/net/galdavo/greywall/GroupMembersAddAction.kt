package net.galdavo.greywall

import androidx.compose.runtime.MutableState

// Adds the selected targets and the manually entered address to the members.
class GroupMembersAddAction(
    private val addTargets: List<String>,
    private val members: MutableState<List<String>>,
    private val selected: MutableState<Set<String>>,
    private val manualEntry: MutableState<String>,
) : () -> Unit {
    /**
     * Merges selected targets and the manual entry into members through the shared helper.
     */
    override fun invoke() {
        addSelectedAndManual(addTargets, members, selected, manualEntry)
    }
}
