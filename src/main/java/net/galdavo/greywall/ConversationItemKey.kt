/*
 * Turns an item-based key function into an index-based lookup over items.
 */
package net.galdavo.greywall

internal fun conversationItemKey(
    key: (Any) -> Any?,
    items: List<Any>,
): (Int) -> Any? = { index ->
    key(items[index])
}
