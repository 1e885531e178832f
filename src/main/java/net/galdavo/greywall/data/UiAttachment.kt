package net.galdavo.greywall.data

/**
 * Attachment with display metadata ([id], [name], [mimeType]) and its content, given
 * either as a [sourceUri] or as inline [bytes].
 */
data class UiAttachment(
    val id: String,
    val name: String,
    val mimeType: String,
    val sourceUri: String? = null,
    val bytes: ByteArray? = null,
)
