/*
 * Binds a controller to one intent, so a single suspending call asks the controller for that
 * intent's shared content.
 */
package net.galdavo.greywall

import android.content.Intent
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.SharedComposeContent

internal class LoadSharedContent(
    private val controller: GreywallController,
    private val intent: Intent
) {
    /**
     * A null from the controller is returned unchanged.
     */
    suspend operator fun invoke(): SharedComposeContent? {
        return controller.sharedContentFromIntent(intent)
    }
}
