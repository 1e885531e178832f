/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.UiContact

class GroupCallPickerContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Pair<String, UiContact?>>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
