/*
 * Filter mode and optional epoch-millis open-until time, defaulting to whitelist and null.
 */
package net.galdavo.greywall.core.model

data class FilterSettings(
    val mode: FilterMode = FilterMode.WHITELIST,
    val temporarilyOpenUntilEpochMillis: Long? = null
)
