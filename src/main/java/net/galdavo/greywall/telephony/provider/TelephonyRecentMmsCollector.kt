package net.galdavo.greywall.telephony.provider

internal class TelephonyRecentMmsCollector(
    private val messages: MutableList<TelephonyMessage>
) : (TelephonyMessage) -> Unit {
    /**
     * Appends to the caller's list in call order; nothing is sorted or deduplicated here.
     */
    override fun invoke(message: TelephonyMessage) {
        messages += message
    }
}
