package net.galdavo.greywall

import net.galdavo.greywall.core.model.SpamMessage

/**
 * Turns an index into a key for that section, a title paired with its messages, via the supplied
 * lambda.
 */
internal class SpamSectionItemKey(
    private val key: (item: Pair<String, List<SpamMessage>>) -> Any,
    private val items: List<Pair<String, List<SpamMessage>>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
