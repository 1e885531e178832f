/*
 * Turns an index into a key by applying the supplied lambda to that pair.
 */
package net.galdavo.greywall

internal class SpamItemKey(
    private val key: (item: Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
