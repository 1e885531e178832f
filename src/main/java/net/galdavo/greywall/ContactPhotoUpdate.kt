package net.galdavo.greywall

import android.net.Uri
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiContact

class ContactPhotoUpdate(
    private val controller: GreywallController,
    private val contact: UiContact,
    private val uri: Uri,
) {
    /**
     * Exceptions from the controller propagate to the caller unhandled.
     */
    suspend fun update() {
        controller.updateContactPhoto(contact.id, uri)
    }
}
