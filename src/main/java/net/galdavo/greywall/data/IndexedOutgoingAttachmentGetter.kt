package net.galdavo.greywall.data

object IndexedOutgoingAttachmentGetter : (IndexedOutgoingAttachment) -> UiAttachment? {
    override fun invoke(p1: IndexedOutgoingAttachment): UiAttachment? {
        // Returns null when the indexed entry carries no attachment.
        return p1.attachment
    }
}
