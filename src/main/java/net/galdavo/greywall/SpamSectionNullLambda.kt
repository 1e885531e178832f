package net.galdavo.greywall

import net.galdavo.greywall.core.model.SpamMessage

// Default content type for the spam section list.
internal object SpamSectionNullLambda : (Pair<String, List<SpamMessage>>) -> Nothing? {
    /**
     * Returns null for every section, giving all of them one content type.
     */
    override fun invoke(item: Pair<String, List<SpamMessage>>) = null
}
