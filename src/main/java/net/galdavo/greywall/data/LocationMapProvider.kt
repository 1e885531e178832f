/*
 * Enumerates three map providers, each with a human-readable display name.
 */
package net.galdavo.greywall.data

enum class LocationMapProvider(val displayName: String) {
    OPEN_STREET_MAP("OpenStreetMap"),
    WAZE("Waze"),
    GOOGLE_MAPS("Google Maps"),
}
