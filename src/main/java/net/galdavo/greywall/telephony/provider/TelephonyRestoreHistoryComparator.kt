package net.galdavo.greywall.telephony.provider

internal class TelephonyRestoreHistoryComparator : Comparator<TelephonyMessage> {
    /**
     * Oldest first, so restored history is written in time order; ties compare equal.
     */
    override fun compare(left: TelephonyMessage, right: TelephonyMessage): Int =
        compareValues(left.timestampEpochMillis, right.timestampEpochMillis)
}
