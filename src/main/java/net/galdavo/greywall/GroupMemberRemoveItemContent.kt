package net.galdavo.greywall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Draws one member row and decides whether it is selected from the shared selection set.
 */
internal class GroupMemberRemoveItemContent(
    private val items: List<GroupMemberChoice>,
    private val selection: MutableState<Set<String>>,
) {
    /**
     * The selection set is shared with the dialog's "Remove selected" button, which is enabled
     * only while the set is non-empty.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index comes from the lazy list and must be within items.
        val item = items[index]
        // Selection matches by equivalentMember rather than plain string equality, so
        // differently written forms of one address can count as selected.
        val selected = selection.value.any { it.equivalentMember(item.address) }
        // The toggle callback is rebuilt only when the selection state or the item instance
        // changes, so rows keep a stable callback otherwise.
        val toggle: () -> Unit = remember(selection, item) { GroupMemberToggle(item, selection) }
        GroupMemberChoiceRow(item, selected, toggle)
    }
}
