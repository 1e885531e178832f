package net.galdavo.greywall

import net.galdavo.greywall.core.model.SpamMessage

// Resolves the lazy list content type for the item at the given index.
class SpamMessageContentType(
    private val contentType: (SpamMessage) -> Any?,
    private val items: List<SpamMessage>,
) : (Int) -> Any? {
    /**
     * The index must be below the size of the list given at construction, or items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        // In SpamScreen the content type is the message transport, so cards are reused only among
        // messages of the same transport.
        return contentType(items[index])
    }
}
