/*
 * Lists a theme's color roles and maps a stored key string back to its role through fromKey. Each
 * role carries a key for lookup, a display label and a group name. The roles sit in blocks by
 * group: Primary, Secondary, Tertiary, Surface, then Utility. Walking values() in order therefore
 * yields each group's roles together.
 */
package net.galdavo.greywall.data

/**
 * Each of the 48 constants carries three strings. The key is camelCase and unique across all
 * constants, the label is the same words in sentence case, and the group is one of five names.
 */
enum class ThemeColorRole(
    val key: String,
    val label: String,
    val group: String,
) {
    /**
     * Primary holds nine roles, one more than Secondary or Tertiary, because inversePrimary has no
     * secondary or tertiary counterpart here.
     */
    PRIMARY("primary", "Primary", "Primary"),
    ON_PRIMARY("onPrimary", "On primary", "Primary"),
    PRIMARY_CONTAINER("primaryContainer", "Primary container", "Primary"),
    ON_PRIMARY_CONTAINER("onPrimaryContainer", "On primary container", "Primary"),
    INVERSE_PRIMARY("inversePrimary", "Inverse primary", "Primary"),
    PRIMARY_FIXED("primaryFixed", "Primary fixed", "Primary"),
    PRIMARY_FIXED_DIM("primaryFixedDim", "Primary fixed dim", "Primary"),
    ON_PRIMARY_FIXED("onPrimaryFixed", "On primary fixed", "Primary"),
    ON_PRIMARY_FIXED_VARIANT("onPrimaryFixedVariant", "On primary fixed variant", "Primary"),
    SECONDARY("secondary", "Secondary", "Secondary"),
    ON_SECONDARY("onSecondary", "On secondary", "Secondary"),
    SECONDARY_CONTAINER("secondaryContainer", "Secondary container", "Secondary"),
    ON_SECONDARY_CONTAINER("onSecondaryContainer", "On secondary container", "Secondary"),
    SECONDARY_FIXED("secondaryFixed", "Secondary fixed", "Secondary"),
    SECONDARY_FIXED_DIM("secondaryFixedDim", "Secondary fixed dim", "Secondary"),
    ON_SECONDARY_FIXED("onSecondaryFixed", "On secondary fixed", "Secondary"),
    ON_SECONDARY_FIXED_VARIANT("onSecondaryFixedVariant", "On secondary fixed variant", "Secondary"),
    TERTIARY("tertiary", "Tertiary", "Tertiary"),
    ON_TERTIARY("onTertiary", "On tertiary", "Tertiary"),
    TERTIARY_CONTAINER("tertiaryContainer", "Tertiary container", "Tertiary"),
    ON_TERTIARY_CONTAINER("onTertiaryContainer", "On tertiary container", "Tertiary"),
    TERTIARY_FIXED("tertiaryFixed", "Tertiary fixed", "Tertiary"),
    TERTIARY_FIXED_DIM("tertiaryFixedDim", "Tertiary fixed dim", "Tertiary"),
    ON_TERTIARY_FIXED("onTertiaryFixed", "On tertiary fixed", "Tertiary"),
    ON_TERTIARY_FIXED_VARIANT("onTertiaryFixedVariant", "On tertiary fixed variant", "Tertiary"),
    /**
     * Surface is the largest group with 16 roles, and it includes background and the inverse pair,
     * not only names starting with surface.
     */
    BACKGROUND("background", "Background", "Surface"),
    ON_BACKGROUND("onBackground", "On background", "Surface"),
    SURFACE("surface", "Surface", "Surface"),
    ON_SURFACE("onSurface", "On surface", "Surface"),
    SURFACE_VARIANT("surfaceVariant", "Surface variant", "Surface"),
    ON_SURFACE_VARIANT("onSurfaceVariant", "On surface variant", "Surface"),
    SURFACE_TINT("surfaceTint", "Surface tint", "Surface"),
    INVERSE_SURFACE("inverseSurface", "Inverse surface", "Surface"),
    INVERSE_ON_SURFACE("inverseOnSurface", "Inverse on surface", "Surface"),
    SURFACE_BRIGHT("surfaceBright", "Surface bright", "Surface"),
    SURFACE_CONTAINER("surfaceContainer", "Surface container", "Surface"),
    SURFACE_CONTAINER_HIGH("surfaceContainerHigh", "Surface container high", "Surface"),
    SURFACE_CONTAINER_HIGHEST("surfaceContainerHighest", "Surface container highest", "Surface"),
    SURFACE_CONTAINER_LOW("surfaceContainerLow", "Surface container low", "Surface"),
    SURFACE_CONTAINER_LOWEST("surfaceContainerLowest", "Surface container lowest", "Surface"),
    SURFACE_DIM("surfaceDim", "Surface dim", "Surface"),
    /**
     * Utility gathers outline, outlineVariant, scrim and the four error roles, seven in all.
     */
    OUTLINE("outline", "Outline", "Utility"),
    OUTLINE_VARIANT("outlineVariant", "Outline variant", "Utility"),
    SCRIM("scrim", "Scrim", "Utility"),
    ERROR("error", "Error", "Utility"),
    ON_ERROR("onError", "On error", "Utility"),
    ERROR_CONTAINER("errorContainer", "Error container", "Utility"),
    ON_ERROR_CONTAINER("onErrorContainer", "On error container", "Utility");

    companion object {
        /**
         * Compares keys exactly and case-sensitively, scanning in declaration order. Since keys
         * are unique, the first hit is the only one, so "onPrimary" gives ON_PRIMARY, while
         * "OnPrimary" or any unlisted key gives null.
         */
        fun fromKey(key: String): ThemeColorRole? = values().firstOrNull { it.key == key }
    }
}
