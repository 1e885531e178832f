/*
 * Pairs a label with a phone number, which may be null.
 */
package net.galdavo.greywall.data

data class UiSimPhoneNumber(
    val label: String,
    val phoneNumber: String?
)
