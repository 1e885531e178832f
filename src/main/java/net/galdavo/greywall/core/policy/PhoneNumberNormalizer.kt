/*
 * Turns typed phone text into a canonical form: it keeps digits and a leading plus and maps a
 * leading 00 to plus. International or longer numbers then go through libphonenumber to E.164,
 * falling back to the cleaned string when the number is invalid or fails to parse.
 */
package net.galdavo.greywall.core.policy

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

object PhoneNumberNormalizer {
    private const val MAX_SHORT_CODE_LENGTH = 6

    private val phoneNumbers = PhoneNumberUtil.getInstance()

    fun normalize(raw: String, defaultRegion: String? = null): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return trimmed
        // Text containing any letter comes back trimmed rather than stripped to digits.
        if (trimmed.any(Char::isLetter)) return trimmed

        val signsAndDigits = buildString {
            trimmed.forEachIndexed { index, char ->
                if (char.isDigit() || (char == '+' && index == 0)) {
                    append(char)
                }
            }
        }
        // A leading "00" is the international dialing prefix, treated like "+"
        val cleanedNumber = if (signsAndDigits.startsWith("00")) {
            "+${signsAndDigits.drop(2)}"
        } else {
            signsAndDigits
        }
        val digits = cleanedNumber.filter(Char::isDigit)
        return if (cleanedNumber.startsWith("+") || digits.length > MAX_SHORT_CODE_LENGTH) {
            val regionCandidate = defaultRegion?.trim()?.uppercase(Locale.ROOT)
            // The region hint counts only if it is two letters after trimming and upper-casing, so
            // " us " becomes "US"; otherwise parse gets null.
            val region = regionCandidate?.takeIf { it.length == 2 }
            runCatching {
                val parsed = phoneNumbers.parse(cleanedNumber, region)
                if (phoneNumbers.isValidNumber(parsed)) {
                    phoneNumbers.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
                } else {
                    cleanedNumber.ifBlank { trimmed }
                }
            }.getOrElse { cleanedNumber.ifBlank { trimmed } }
        } else {
            // Short codes of up to six digits without a plus skip parsing and come back as bare
            // digits.
            digits
        }
    }

    fun normalizeForSend(raw: String, defaultRegion: String?): String {
        val normalized = normalize(raw, defaultRegion)
        require(normalized.isNotBlank()) { "Enter a phone number" }
        require(normalized.none(Char::isLetter)) { "Enter a numeric phone number" }

        val digits = normalized.filter(Char::isDigit)
        val needsCountryCode = normalized.startsWith("+") || digits.length > MAX_SHORT_CODE_LENGTH
        val hasCountryCode = normalized.startsWith("+")
        // Rejects numbers longer than six digits that normalize left without a plus, for example a
        // local number that is invalid for the given region.
        require(!needsCountryCode || hasCountryCode) {
            "Enter a valid phone number for ${defaultRegion ?: "the selected country"}"
        }
        return normalized
    }
}
