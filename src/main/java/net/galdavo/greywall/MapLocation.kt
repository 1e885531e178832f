package net.galdavo.greywall

/**
 * url and label travel together so a shown label always opens its own location.
 */
private data class MapLocation(val url: String, val label: String)
