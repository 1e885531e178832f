/*
 * Describes a conversation background as a kind plus an optional color or image, with image
 * opacity defaulting to 0.45.
 */
package net.galdavo.greywall.data

import net.galdavo.greywall.core.storage.ConversationBackgroundKind

data class UiConversationBackground(
    val kind: ConversationBackgroundKind,
    val colorHex: String? = null,
    val imageBytes: ByteArray? = null,
    val imageMimeType: String? = null,
    val imageAlpha: Float = 0.45f,
) {
    companion object {
        /**
         * Builds a BLANK background whose color and image fields are left unset.
         */
        fun blank(): UiConversationBackground = UiConversationBackground(
            kind = ConversationBackgroundKind.BLANK,
        )
    }
}
