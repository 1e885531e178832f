/*
 * Chosen attachment bytes; originalSizeBytes defaults to bytes.size, compressed to false.
 */
package net.galdavo.greywall.data

data class PickedAttachment(
    val name: String,
    val mimeType: String,
    val bytes: ByteArray,
    val originalSizeBytes: Int = bytes.size,
    val compressed: Boolean = false
)
