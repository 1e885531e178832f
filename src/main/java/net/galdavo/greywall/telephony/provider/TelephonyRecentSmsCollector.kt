package net.galdavo.greywall.telephony.provider

internal class TelephonyRecentSmsCollector(
    private val messages: MutableList<TelephonyMessage>
) : (TelephonyMessage) -> Unit {
    /**
     * Appends to the caller's list in call order; duplicates are kept.
     */
    override fun invoke(message: TelephonyMessage) {
        messages += message
    }
}
