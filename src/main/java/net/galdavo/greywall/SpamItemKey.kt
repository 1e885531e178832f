package net.galdavo.greywall

/**
 * Adapts an item key function to the index form a lazy list asks for; index must be within items.
 */
@PublishedApi
internal class SpamItemKey(
    private val key: Function1<@ParameterName(name = "item") Pair<String, String>, Any>,
    private val items: List<Pair<String, String>>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
