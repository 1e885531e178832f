/*
 * Maps a list index to the key of the item at that index.
 */
package net.galdavo.greywall

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside the bounds of items throws instead of returning a key.
     */
    override fun invoke(index: Int) = key(items[index])
}
