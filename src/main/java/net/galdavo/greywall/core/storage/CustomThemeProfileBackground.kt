/*
 * One background per target: a kind with optional colour or image data, image alpha 0.45 by
 * default.
 */
package net.galdavo.greywall.core.storage

data class CustomThemeProfileBackground(
    val target: String,
    val kind: ConversationBackgroundKind,
    val colorHex: String? = null,
    val imageBytes: ByteArray? = null,
    val imageMimeType: String? = null,
    val imageAlpha: Float = 0.45f
)
