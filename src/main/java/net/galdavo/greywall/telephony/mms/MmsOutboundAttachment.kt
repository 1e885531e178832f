/*
 * Names, MIME type and raw bytes of one attachment queued for an outgoing MMS.
 */
package net.galdavo.greywall.telephony.mms

data class MmsOutboundAttachment(
    val name: String,
    val mimeType: String,
    val bytes: ByteArray
)
