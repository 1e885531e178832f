/*
 * Deletes a contact by id through the controller and returns the controller's Boolean result.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiContact

internal fun removeContact(controller: GreywallController, contact: UiContact): Boolean = controller.deleteContact(contact.id)
