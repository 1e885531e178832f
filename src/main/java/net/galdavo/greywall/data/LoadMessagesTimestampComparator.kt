package net.galdavo.greywall.data

private class LoadMessagesTimestampComparator : Comparator<UiMessage> {
    // Newest messages first.
    override fun compare(p0: UiMessage, p1: UiMessage): Int {
        // Arguments are swapped so larger timestamps come first.
        return p1.timestampEpochMillis.compareTo(p0.timestampEpochMillis)
    }
}
