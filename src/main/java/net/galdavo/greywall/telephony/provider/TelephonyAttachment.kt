/*
 * Describes an attachment by id, name, MIME type and source URI, with optional bytes.
 */
package net.galdavo.greywall.telephony.provider

data class TelephonyAttachment(
    val id: String,
    val name: String,
    val mimeType: String,
    val sourceUri: String,
    val bytes: ByteArray? = null
)
