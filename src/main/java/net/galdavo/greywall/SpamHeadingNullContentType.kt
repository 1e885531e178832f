package net.galdavo.greywall

// Default content type for the spam section headings.
internal object SpamHeadingNullContentType : (Pair<String, String>) -> Nothing? {
    /**
     * Returns null for every item, so all spam section headings share one content type.
     */
    override fun invoke(item: Pair<String, String>) = null
}
