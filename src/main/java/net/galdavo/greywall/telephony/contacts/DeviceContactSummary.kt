/*
 * A contact's ids, name and thumbnail, without numbers or emails.
 */
package net.galdavo.greywall.telephony.contacts

data class DeviceContactSummary(
    val id: Long,
    val rawContactId: Long,
    val lookupKey: String?,
    val name: String,
    val photoThumbnailUri: String?
)
