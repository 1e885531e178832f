/*
 * Holds a saved theme profile with a dark flag, a palette as a JSON string, font settings as
 * strings, CRT scanline options, backgrounds defaulting to empty, and construction-time
 * timestamps.
 */
package net.galdavo.greywall.core.storage

data class CustomThemeProfile(
    val id: String,
    val name: String,
    val dark: Boolean,
    val paletteJson: String,
    val font: String,
    val fontSize: String,
    val fontScale: String,
    val crtEffects: Boolean,
    val crtMovingScanline: Boolean,
    val crtMovingScanlineSpeed: Float,
    val crtMovingScanlineAlpha: Float,
    val backgrounds: List<CustomThemeProfileBackground> = emptyList(),
    val createdAtEpochMillis: Long = System.currentTimeMillis(),
    val updatedAtEpochMillis: Long = System.currentTimeMillis()
)
