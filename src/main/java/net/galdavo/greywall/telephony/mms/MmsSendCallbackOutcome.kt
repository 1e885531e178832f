/*
 * Two possible results, delivered or failed, of an MMS send callback.
 */
package net.galdavo.greywall.telephony.mms

enum class MmsSendCallbackOutcome {
    DELIVERED,
    FAILED
}
