/*
 * Holds a contact name together with one number and its label.
 */
package net.galdavo.greywall

private data class ContactNumberChoice(
    val name: String,
    val number: String,
    val label: String
)
