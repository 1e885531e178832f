/*
 * Wraps the controller's Gravatar sync as a suspend function of a coroutine scope; the scope goes
 * unused and the controller's sync summary is returned as is.
 */
package net.galdavo.greywall

import kotlinx.coroutines.CoroutineScope
import net.galdavo.greywall.data.GravatarSyncSummary
import net.galdavo.greywall.data.GreywallController

private class GravatarSyncLambda(
    private val controller: GreywallController,
) : suspend (CoroutineScope) -> GravatarSyncSummary {
    override suspend fun invoke(scope: CoroutineScope): GravatarSyncSummary = controller.syncGravatars()
}
