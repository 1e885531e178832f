package net.galdavo.greywall

/**
 * Start and end are plain offsets; nothing here checks start does not exceed end.
 */
private data class UrlRange(
    val start: Int,
    val end: Int,
    val url: String
)
