/*
 * Holds one saved custom theme: light or dark mode, a palette, font settings, CRT scanline
 * settings, optional per-target backgrounds, and creation and update times in epoch milliseconds.
 */
package net.galdavo.greywall.data

/**
 * Font size and scale are kept as strings, and backgrounds defaults to an empty list when a caller
 * leaves it out.
 */
data class UiCustomThemeProfile(
    val id: String,
    val name: String,
    val dark: Boolean,
    val palette: CustomThemePalette,
    val font: String,
    val fontSize: String,
    val fontScale: String,
    val crtEffects: Boolean,
    val crtMovingScanline: Boolean,
    val crtMovingScanlineSpeed: Float,
    val crtMovingScanlineAlpha: Float,
    val backgrounds: List<UiCustomThemeProfileBackground> = emptyList(),
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
