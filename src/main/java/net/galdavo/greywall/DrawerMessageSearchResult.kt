/*
 * Describes one search hit with its title, preview and time; nullable target fields point to its
 * conversation, message, spam entry or draft.
 */
package net.galdavo.greywall

data class DrawerMessageSearchResult(
    val id: String,
    val folder: MessageSearchFolder,
    val targetConversationAddress: String?,
    val targetMessageId: String?,
    val targetSpamId: Long?,
    val targetDraftConversationId: String?,
    val title: String,
    val preview: String,
    val timestampEpochMillis: Long
)
