package net.galdavo.greywall

import kotlinx.coroutines.CoroutineScope
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.MmsAttachmentPreflight

/**
 * Checks send parts one at a time and stops at the first that needs a choice; null when none do
 * or the list is empty.
 */
internal class SendPartsPreflight(
    private val parts: List<ComposerSendPart>,
    private val controller: GreywallController,
) : suspend (CoroutineScope) -> MmsAttachmentPreflight? {
    // Preflight of the first part whose attachments need a user choice before sending, if any.
    override suspend fun invoke(scope: CoroutineScope): MmsAttachmentPreflight? =
        parts
            .asSequence()
            .map { part -> controller.preflightMmsAttachments(part.body, part.attachments) }
            .firstOrNull { it.requiresChoice }
}
