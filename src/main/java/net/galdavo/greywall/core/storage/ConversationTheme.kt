package net.galdavo.greywall.core.storage

/**
 * Conversation-scoped theme override.
 */
data class ConversationTheme(
    val conversationId: String,
    val dark: Boolean,
    val paletteJson: String,
    val updatedAtEpochMillis: Long = System.currentTimeMillis()
)
