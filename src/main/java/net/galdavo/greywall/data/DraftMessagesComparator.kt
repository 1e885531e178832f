package net.galdavo.greywall.data

private class DraftMessagesComparator : Comparator<DraftMessage> {
    override fun compare(p0: DraftMessage, p1: DraftMessage): Int {
        // Orders drafts by conversationId only; different bodies compare equal.
        return p0.conversationId.compareTo(p1.conversationId)
    }
}
