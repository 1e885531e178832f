package net.galdavo.greywall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Draws one member row and decides whether it is selected from the shared selection set.
 */
internal class GroupMemberAddItemContent(
    private val items: List<GroupMemberChoice>,
    private val selection: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list's count is items.size, so index is always within items.
        val item = items[index]
        // Selection matches by equivalentMember, not plain equality.
        val selected = selection.value.any { it.equivalentMember(item.address) }
        // The toggle callback is rebuilt only when the selection state or the item instance
        // changes.
        val toggle: () -> Unit = remember(selection, item) { GroupMemberToggle(item, selection) }
        GroupMemberChoiceRow(item, selected, toggle)
    }
}
