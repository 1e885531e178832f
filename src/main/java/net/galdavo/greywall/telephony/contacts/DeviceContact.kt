/*
 * One device contact as listContacts builds it, with numbers and emails joined by contact id.
 */
package net.galdavo.greywall.telephony.contacts

data class DeviceContact(
    val id: Long,
    val rawContactId: Long,
    val lookupKey: String?,
    val name: String,
    val photoThumbnailUri: String?,
    val numbers: List<DeviceContactNumber>,
    val emails: List<DeviceContactEmail> = emptyList()
)
