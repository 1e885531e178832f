package net.galdavo.greywall

// Default content type for the spam items list.
@PublishedApi
internal object SpamHeadingNullContentType : Function1<Pair<String, String>, Nothing?> {
    /**
     * Returns null for every item, so all spam items share one content type.
     */
    override fun invoke(item: Pair<String, String>) = null
}
