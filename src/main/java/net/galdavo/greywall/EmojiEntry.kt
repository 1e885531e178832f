/*
 * One catalog record: emoji, display label and lowercase search text.
 */
package net.galdavo.greywall

data class EmojiEntry(
    val emoji: String,
    val label: String,
    val searchText: String
)
