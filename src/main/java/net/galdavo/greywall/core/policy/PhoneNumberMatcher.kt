/*
 * Decides whether two phone strings denote the same number. matchCandidates expands each side into
 * a set of forms (trimmed, normalized, digit-only, without the first digit after a plus, last ten
 * digits), and equivalent first looks for an exact shared form, then compares digit-only forms by
 * suffix.
 */
package net.galdavo.greywall.core.policy

object PhoneNumberMatcher {
    private const val MAX_SHORT_CODE_LENGTH = 6
    private const val NATIONAL_SIGNIFICANT_DIGITS = 10
    private const val MIN_SUFFIX_MATCH_DIGITS = 7

    fun equivalent(
        left: String,
        right: String,
        defaultRegion: String? = null
    ): Boolean {
        val leftCandidates = matchCandidates(left, defaultRegion)
        val rightCandidates = matchCandidates(right, defaultRegion)
        if (leftCandidates.any { it in rightCandidates }) {
            return true
        }

        val leftDigits = leftCandidates
            .map { candidate -> candidate.filter(Char::isDigit) }
            .filter(String::isNotBlank)
        val rightDigits = rightCandidates
            .map { candidate -> candidate.filter(Char::isDigit) }
            .filter(String::isNotBlank)
        return leftDigits.any { leftDigit ->
            rightDigits.any { rightDigit ->
                digitEquivalent(leftDigit, rightDigit)
            }
        }
    }

    /**
     * Both the raw text and its normalized form feed the set, so a number stored in one style
     * still meets the other; blank input gives an empty set, which makes equivalent return false.
     */
    fun matchCandidates(raw: String, defaultRegion: String? = null): Set<String> {
        val original = raw.trim()
        if (original.isBlank()) return emptySet()

        val normalized = PhoneNumberNormalizer.normalize(original, defaultRegion)
        val rawDigits = original.filter(Char::isDigit)
        val normalizedDigits = normalized.filter(Char::isDigit)

        return buildSet {
            add(original)
            add(normalized)
            if (rawDigits.isNotBlank()) add(rawDigits)
            if (normalizedDigits.isNotBlank()) add(normalizedDigits)

            // Example: normalized "+15551234567" has eleven digits, so both drop(1) and
            // takeLast(10) add "5551234567".
            if (normalized.startsWith("+") && normalizedDigits.length > 1) {
                add(normalizedDigits.drop(1))
                if (normalizedDigits.length > NATIONAL_SIGNIFICANT_DIGITS) {
                    add(normalizedDigits.takeLast(NATIONAL_SIGNIFICANT_DIGITS))
                }
            }

            if (rawDigits.length > NATIONAL_SIGNIFICANT_DIGITS) {
                add(rawDigits.takeLast(NATIONAL_SIGNIFICANT_DIGITS))
            }
        }.filter(String::isNotBlank).toSet()
    }

    private fun digitEquivalent(left: String, right: String): Boolean {
        if (left == right) return true
        // Codes of six digits or fewer match only exactly, so "12345" never matches a longer
        // number that ends in 12345.
        if (left.length <= MAX_SHORT_CODE_LENGTH || right.length <= MAX_SHORT_CODE_LENGTH) {
            return false
        }
        if (minOf(left.length, right.length) < MIN_SUFFIX_MATCH_DIGITS) {
            return false
        }
        // Example: "5551234567" and "15551234567" are equivalent because the longer one ends with
        // the shorter.
        return left.endsWith(right) || right.endsWith(left)
    }
}
