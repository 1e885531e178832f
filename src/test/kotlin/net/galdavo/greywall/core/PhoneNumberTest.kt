/*
 * Pins how PhoneNumberNormalizer and PhoneNumberMatcher treat short codes, alphanumeric sender
 * ids, the 00 international prefix and national forms. normalize keeps input it cannot turn into a
 * full international number, normalizeForSend throws IllegalArgumentException for such input, and
 * equivalent decides whether two strings name the same number.
 */
package net.galdavo.greywall.core

import net.galdavo.greywall.core.policy.PhoneNumberMatcher
import net.galdavo.greywall.core.policy.PhoneNumberNormalizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneNumberTest {
    @Test
    fun normalizerKeepsShortCodesAndSenderIdsAndReadsDoubleZero() {
        // Even with region US, the five digits stay a short code with spaces and dash stripped,
        // and no +1 is added.
        assertEquals("12345", PhoneNumberNormalizer.normalize(" 12-345 ", "US"))
        assertEquals("BANK-INFO", PhoneNumberNormalizer.normalize(" BANK-INFO "))
        // With no region given, a leading 00 is read as the international prefix and becomes a
        // plus sign.
        assertEquals("+442079460000", PhoneNumberNormalizer.normalize("0044 20 7946 0000"))
        // A lowercase region code is accepted.
        assertEquals("+16502530000", PhoneNumberNormalizer.normalize("(650) 253-0000", "us"))
    }

    @Test
    fun sendNormalizationRefusesWhatCannotBeSent() {
        assertThrows(IllegalArgumentException::class.java) { PhoneNumberNormalizer.normalizeForSend("SHOP", "US") }
        // A ten-digit national number with no region cannot be made international, so sending
        // refuses it, while a five-digit short code passes unchanged.
        assertThrows(IllegalArgumentException::class.java) { PhoneNumberNormalizer.normalizeForSend("6502530000", null) }
        assertEquals("55555", PhoneNumberNormalizer.normalizeForSend("55555", null))
    }

    @Test
    fun matcherMatchesNationalAndInternationalFormsButNotShortCodeSuffixes() {
        assertTrue(PhoneNumberMatcher.equivalent("+16502530000", "(650) 253-0000"))
        assertTrue(PhoneNumberMatcher.equivalent("0016502530000", "6502530000"))
        // A short code that is a suffix of a full number does not count as the same number.
        assertFalse(PhoneNumberMatcher.equivalent("30000", "+16502530000"))
        assertFalse(PhoneNumberMatcher.equivalent("+16502530000", "+16502530001"))
    }
}
