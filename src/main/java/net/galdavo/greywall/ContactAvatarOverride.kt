/*
 * Passes one contact and an avatar source to the controller, which sets that contact's avatar
 * override.
 */
package net.galdavo.greywall

import net.galdavo.greywall.core.storage.AvatarSource
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiContact

internal fun updateContactAvatarOverride(controller: GreywallController, contact: UiContact, source: AvatarSource) {
    controller.setContactAvatarOverride(contact, source)
}
