package net.galdavo.greywall.data

import net.galdavo.greywall.core.policy.PhoneNumberMatcher

/**
 * Finds the contact for an address: an exact number lookup first, then the equivalence scan over
 * every contact number.
 */
class ContactIndex(private val contacts: List<UiContact>) {
    /**
     * When two contacts share a number, toMap keeps the later one, while the equivalence scan
     * returns the first match.
     */
    private val contactsByNumber = contacts
        .flatMap { contact -> contact.numbers.map { number -> number.number to contact } }
        .toMap()

    fun contactForAddress(address: String): UiContact? =
        contactsByNumber[address] ?: contacts.firstOrNull { contact ->
            contact.numbers.any { number -> PhoneNumberMatcher.equivalent(number.number, address) }
        }
}
