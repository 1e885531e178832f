package net.galdavo.greywall.ui

/**
 * User-tunable CRT scanline effects. Both scanline flags default off.
 */
data class CrtSettings(
    val staticScanlines: Boolean = false,

    val movingScanline: Boolean = false,

    /**
     * Speed setting for the moving scanline. Default 1.0.
     */
    val movingScanlineSpeed: Float = 1.0f,

    /**
     * Multiplier for the moving scanline's alpha. Default 1.0.
     */
    val movingScanlineAlpha: Float = 1.0f,
) {
    /** True when at least one scanline layer is turned on. */
    val enabled: Boolean get() = staticScanlines || movingScanline
}
