/*
 * Holds one email address of a contact, paired with its label.
 */
package net.galdavo.greywall.data

data class UiContactEmail(
    val address: String,
    val label: String,
)
