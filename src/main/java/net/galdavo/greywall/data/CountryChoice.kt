package net.galdavo.greywall.data

/**
 * One entry of the country override list: the region code, its display label and its calling
 * code.
 */
data class CountryChoice(
    val regionCode: String,
    val label: String,
    val countryCode: Int,
)
