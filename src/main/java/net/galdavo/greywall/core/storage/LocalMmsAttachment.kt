/*
 * Carries one attachment's raw bytes, with optional name and MIME type.
 */
package net.galdavo.greywall.core.storage

data class LocalMmsAttachment(
    val name: String?,
    val mimeType: String?,
    val bytes: ByteArray,
)
