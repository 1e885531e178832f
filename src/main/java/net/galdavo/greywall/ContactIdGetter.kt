package net.galdavo.greywall

import net.galdavo.greywall.data.UiContact

/**
 * Function reference that reads a contact's id as a Long key.
 */
private val contactIdGetter: (UiContact) -> Long = UiContact::id
