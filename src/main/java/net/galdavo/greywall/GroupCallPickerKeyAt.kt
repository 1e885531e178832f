/*
 * Turns a per-item key function into a lookup by list index.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.UiContact

class GroupCallPickerKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Pair<String, UiContact?>>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
