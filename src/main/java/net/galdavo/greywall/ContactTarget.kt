/*
 * Pairs a contact with the single number chosen to reach it.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.UiContact
import net.galdavo.greywall.data.UiContactNumber

internal data class ContactTarget(
    val contact: UiContact,
    val number: UiContactNumber
)
