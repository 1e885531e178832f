/*
 * Turns an index into the content type of that heading pair via the supplied lambda.
 */
package net.galdavo.greywall

internal class SpamHeadingContentType(
    private val contentType: (item: Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
