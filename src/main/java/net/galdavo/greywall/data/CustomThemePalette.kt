package net.galdavo.greywall.data

/**
 * The Custom theme's colours by role, each held as "#RRGGBB". A role that is absent takes the
 * base scheme's colour.
 */
data class CustomThemePalette(
    val colors: Map<ThemeColorRole, String> = emptyMap(),
) {
    fun color(role: ThemeColorRole): String? = colors[role]

    /** A value that is not a six-digit hex colour leaves the palette unchanged. */
    fun withColor(role: ThemeColorRole, hex: String): CustomThemePalette {
        val normalized = normalizedThemeHexColor(hex) ?: return this
        // Adds or replaces the role's colour, storing the normalized form rather than the input
        // text.
        return copy(colors = colors + (role to normalized))
    }
}
