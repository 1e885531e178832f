/*
 * Holds one contact phone number with its label; rawNumber defaults to number when omitted.
 */
package net.galdavo.greywall.data

data class UiContactNumber(
    val number: String,
    val label: String,
    val rawNumber: String = number,
)
