/*
 * Adapts an item-based content-type function into one that looks up the item at a list position;
 * an out-of-range index throws.
 */
package net.galdavo.greywall

private class ConversationContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
