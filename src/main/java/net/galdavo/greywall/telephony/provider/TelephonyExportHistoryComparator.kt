package net.galdavo.greywall.telephony.provider

internal class TelephonyExportHistoryComparator : Comparator<TelephonyMessage> {
    /**
     * Oldest first by timestampEpochMillis; equal timestamps compare as zero, so their order
     * depends on the sort's stability.
     */
    override fun compare(left: TelephonyMessage, right: TelephonyMessage): Int =
        compareValues(left.timestampEpochMillis, right.timestampEpochMillis)
}
