/*
 * Stores one conversation's background: blank, a hex colour, or an image with MIME type and alpha.
 */
package net.galdavo.greywall.core.storage

data class ConversationBackground(
    val conversationId: String,
    val kind: ConversationBackgroundKind,
    val colorHex: String? = null,
    val imageBytes: ByteArray? = null,
    val imageMimeType: String? = null,
    val imageAlpha: Float = 0.45f,
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
)
