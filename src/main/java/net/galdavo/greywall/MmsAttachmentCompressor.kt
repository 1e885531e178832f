package net.galdavo.greywall

import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.MmsCompressionAction
import net.galdavo.greywall.data.PickedAttachment

internal class MmsAttachmentCompressor(
  private val choice: PendingMmsSendChoice,
  private val controller: GreywallController,
) {
  /**
   * With several attachments each is preflighted alone and compressed only when needed; a single
   * attachment goes straight to compression.
   */
  suspend operator fun invoke(): List<PickedAttachment> =
      if (choice.attachments.size > 1) {
        // Each attachment is checked on its own; the body goes with the first one
        choice.attachments.flatMapIndexed { index, attachment ->
          val body = if (index == 0) choice.body else ""
          val preflight = controller.preflightMmsAttachments(body, listOf(attachment))
          // An attachment is compressed only when its preflight needs a choice and offers a
          // compression action; otherwise it passes through unchanged.
          if (
              preflight.requiresChoice &&
                  preflight.compressionAction != MmsCompressionAction.NONE
          ) {
            controller.compressAttachmentsForMms(listOf(attachment), body)
          } else {
            listOf(attachment)
          }
        }
      } else {
        controller.compressAttachmentsForMms(choice.attachments, choice.body)
      }
}
