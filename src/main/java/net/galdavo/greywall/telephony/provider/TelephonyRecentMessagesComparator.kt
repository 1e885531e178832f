package net.galdavo.greywall.telephony.provider

internal class TelephonyRecentMessagesComparator : Comparator<TelephonyMessage> {
    /**
     * Arguments are swapped so the newest message comes first; ties compare equal.
     */
    override fun compare(left: TelephonyMessage, right: TelephonyMessage): Int =
        compareValues(right.timestampEpochMillis, left.timestampEpochMillis)
}
