/*
 * Maps a list index to the content type of the message at that index.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.UiMessage

private class ConversationItemsContentType(
    private val contentType: (UiMessage) -> Any?,
    private val items: List<UiMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
