/*
 * Two filter modes; FilterSettings defaults to WHITELIST when none is given.
 */
package net.galdavo.greywall.core.model

enum class FilterMode {
    WHITELIST,
    BLACKLIST
}
