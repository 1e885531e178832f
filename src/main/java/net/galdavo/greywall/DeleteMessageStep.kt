/*
 * Deletes a message synchronously on the caller's thread and passes back the controller's Boolean
 * result.
 */
package net.galdavo.greywall

import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiMessage

internal fun deleteMessageStep(controller: GreywallController, message: UiMessage): Boolean =
    controller.deleteMessage(message)
