package net.galdavo.greywall

import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.MmsAttachmentPreflight
import net.galdavo.greywall.data.PickedAttachment

internal class CompressedPreflight(
  private val choice: PendingMmsSendChoice,
  private val compressed: List<PickedAttachment>,
  private val controller: GreywallController,
) {
  /**
   * Returns the preflight of the first part that still needs a choice after compression, or null
   * when every part fits.
   */
  suspend operator fun invoke(): MmsAttachmentPreflight? =
      composerSendParts(choice.body, compressed)
          .asSequence()
          .map { controller.preflightMmsAttachments(it.body, it.attachments) }
          .firstOrNull { it.requiresChoice }
}
