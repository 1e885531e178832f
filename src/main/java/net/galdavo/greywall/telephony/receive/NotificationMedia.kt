package net.galdavo.greywall.telephony.receive

/** Media bytes and their MIME type for a notification. */
data class NotificationMedia(
    val mimeType: String,
    val bytes: ByteArray,
)
