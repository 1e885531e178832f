/*
 * Adapts an item-based key function into one that looks up the item at a list position.
 */
package net.galdavo.greywall

private class ConversationKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
