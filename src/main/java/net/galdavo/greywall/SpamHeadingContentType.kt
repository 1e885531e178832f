package net.galdavo.greywall

/**
 * Maps an index to the content type of items[index]; an out-of-range index throws.
 */
@PublishedApi
internal class SpamHeadingContentType(
    private val contentType: Function1<@ParameterName(name = "item") Pair<String, String>, Any?>,
    private val items: List<Pair<String, String>>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
