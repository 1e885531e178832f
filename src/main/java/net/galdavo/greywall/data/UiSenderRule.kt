/*
 * Pairs an address with one of two rules, ALLOW or BLOCK.
 */
package net.galdavo.greywall.data

data class UiSenderRule(
    val address: String,
    val rule: Rule
) {
    enum class Rule {
        ALLOW,
        BLOCK
    }
}
