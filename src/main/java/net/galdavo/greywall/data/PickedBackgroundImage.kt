/*
 * Holds a chosen background image's name, MIME type and raw bytes together.
 */
package net.galdavo.greywall.data

data class PickedBackgroundImage(
    val name: String,
    val mimeType: String,
    val bytes: ByteArray
)
