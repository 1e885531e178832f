/*
 * A contact's number in normalized form and as stored, with its label.
 */
package net.galdavo.greywall.telephony.contacts

data class DeviceContactNumber(
    val number: String,
    val rawNumber: String,
    val label: String
)
