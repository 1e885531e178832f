/*
 * Turns an item-based content-type function into an index-based lookup over items.
 */
package net.galdavo.greywall

internal fun conversationItemContentType(
    contentType: (Any) -> Any?,
    items: List<Any>,
): (Int) -> Any? = { index ->
    contentType(items[index])
}
