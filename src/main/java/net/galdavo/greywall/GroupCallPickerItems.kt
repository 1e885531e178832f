/*
 * Draws one lazy-list row from an index into address and contact pairs, labelled with the
 * contact's name or the bare address.
 */
package net.galdavo.greywall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.galdavo.greywall.data.UiContact

class GroupCallPickerItems(
    private val items: List<Pair<String, UiContact?>>,
    private val call: (String, String?) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val (address, contact) = items[index]
        // The remembered lambda is rebuilt only when call, address or contact changes, and passes
        // a null name when the contact is null.
        val onClick = remember(call, address, contact) { { call(address, contact?.name) } }
        TargetRow(contact?.name ?: address, address, onClick)
    }
}
