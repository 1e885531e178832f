/*
 * A contact's email address with its localized type or custom label.
 */
package net.galdavo.greywall.telephony.contacts

data class DeviceContactEmail(
    val address: String,
    val label: String
)
