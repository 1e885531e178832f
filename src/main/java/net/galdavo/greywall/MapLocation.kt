package net.galdavo.greywall

/**
 * url and label travel together so a shown label always opens its own location.
 */
internal data class MapLocation(val url: String, val label: String)

/**
 * The location a map link points at, as currentLocationMapLink writes it (OpenStreetMap, Waze,
 * Google Maps) or as a geo: URI, labelled by its coordinates; null for any other link.
 */
internal fun mapLocation(url: String): MapLocation? {
    val match = MAP_COORDINATES.find(url) ?: return null
    return MapLocation(url, "📍 ${match.groupValues[1]}, ${match.groupValues[2]}")
}

private val MAP_COORDINATES = Regex(
    """(?i)(?:^geo:|openstreetmap\.org/\?mlat=|waze\.com/ul\?ll=|maps\.google\.[a-z.]+/(?:maps)?\?q=)(-?\d+(?:\.\d+)?)(?:,|&mlon=)(-?\d+(?:\.\d+)?)""",
)
