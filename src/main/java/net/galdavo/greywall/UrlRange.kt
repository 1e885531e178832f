package net.galdavo.greywall

/**
 * Start and end are plain offsets; nothing here checks start does not exceed end.
 */
internal data class UrlRange(
    val start: Int,
    val end: Int,
    val url: String
)

/** Web and geo links in a message's text, in order; trailing punctuation stays outside the link. */
internal fun urlRanges(text: String): List<UrlRange> =
    URL_PATTERN.findAll(text).map { match ->
        val url = match.value.trimEnd('.', ',', ';', ':', '!', '?', ')', '"', '\'')
        val link = if (url.startsWith("www.", ignoreCase = true)) "https://$url" else url
        UrlRange(match.range.first, match.range.first + url.length, link)
    }.toList()

private val URL_PATTERN = Regex("""(?i)\b(?:https?://|www\.|geo:)\S+""")
