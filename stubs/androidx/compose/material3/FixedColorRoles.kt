// Stand-in for the parts of Android's Material3 that the served desktop build (1.7.3) lacks:
// the fixed colour roles (primaryFixed ... onTertiaryFixedVariant) and the dynamic (wallpaper)
// colour schemes. A scheme built with fixed roles remembers them beside the library's ColorScheme;
// one built without them answers with its container colours, as Material's defaults do.
package androidx.compose.material3

import android.content.Context
import androidx.compose.ui.graphics.Color
import java.util.Collections
import java.util.WeakHashMap

private class FixedColorRoles(
    val primaryFixed: Color,
    val primaryFixedDim: Color,
    val onPrimaryFixed: Color,
    val onPrimaryFixedVariant: Color,
    val secondaryFixed: Color,
    val secondaryFixedDim: Color,
    val onSecondaryFixed: Color,
    val onSecondaryFixedVariant: Color,
    val tertiaryFixed: Color,
    val tertiaryFixedDim: Color,
    val onTertiaryFixed: Color,
    val onTertiaryFixedVariant: Color,
)

/**
 * The fixed roles are kept in a weak map beside each scheme, not as ColorScheme members as in
 * Android's Material3. A scheme that was not built by the two functions below has no entry here,
 * so the getters fall back to its other colours.
 */
private val fixedRoles: MutableMap<ColorScheme, FixedColorRoles> =
    Collections.synchronizedMap(WeakHashMap())

private val LightDefaults = lightColorScheme()

private val DarkDefaults = darkColorScheme()

private fun ColorScheme.withFixedRoles(roles: FixedColorRoles): ColorScheme =
    also { fixedRoles[it] = roles }

val ColorScheme.primaryFixed: Color get() = fixedRoles[this]?.primaryFixed ?: primaryContainer

val ColorScheme.primaryFixedDim: Color get() = fixedRoles[this]?.primaryFixedDim ?: inversePrimary

val ColorScheme.onPrimaryFixed: Color get() = fixedRoles[this]?.onPrimaryFixed ?: onPrimaryContainer

val ColorScheme.onPrimaryFixedVariant: Color get() = fixedRoles[this]?.onPrimaryFixedVariant ?: primary

val ColorScheme.secondaryFixed: Color get() = fixedRoles[this]?.secondaryFixed ?: secondaryContainer

val ColorScheme.secondaryFixedDim: Color get() = fixedRoles[this]?.secondaryFixedDim ?: secondary

val ColorScheme.onSecondaryFixed: Color get() = fixedRoles[this]?.onSecondaryFixed ?: onSecondaryContainer

val ColorScheme.onSecondaryFixedVariant: Color get() = fixedRoles[this]?.onSecondaryFixedVariant ?: secondary

val ColorScheme.tertiaryFixed: Color get() = fixedRoles[this]?.tertiaryFixed ?: tertiaryContainer

val ColorScheme.tertiaryFixedDim: Color get() = fixedRoles[this]?.tertiaryFixedDim ?: tertiary

val ColorScheme.onTertiaryFixed: Color get() = fixedRoles[this]?.onTertiaryFixed ?: onTertiaryContainer

val ColorScheme.onTertiaryFixedVariant: Color get() = fixedRoles[this]?.onTertiaryFixedVariant ?: tertiary

fun lightColorScheme(
    primary: Color = LightDefaults.primary,
    onPrimary: Color = LightDefaults.onPrimary,
    primaryContainer: Color = LightDefaults.primaryContainer,
    onPrimaryContainer: Color = LightDefaults.onPrimaryContainer,
    inversePrimary: Color = LightDefaults.inversePrimary,
    secondary: Color = LightDefaults.secondary,
    onSecondary: Color = LightDefaults.onSecondary,
    secondaryContainer: Color = LightDefaults.secondaryContainer,
    onSecondaryContainer: Color = LightDefaults.onSecondaryContainer,
    tertiary: Color = LightDefaults.tertiary,
    onTertiary: Color = LightDefaults.onTertiary,
    tertiaryContainer: Color = LightDefaults.tertiaryContainer,
    onTertiaryContainer: Color = LightDefaults.onTertiaryContainer,
    background: Color = LightDefaults.background,
    onBackground: Color = LightDefaults.onBackground,
    surface: Color = LightDefaults.surface,
    onSurface: Color = LightDefaults.onSurface,
    surfaceVariant: Color = LightDefaults.surfaceVariant,
    onSurfaceVariant: Color = LightDefaults.onSurfaceVariant,
    surfaceTint: Color = LightDefaults.surfaceTint,
    inverseSurface: Color = LightDefaults.inverseSurface,
    inverseOnSurface: Color = LightDefaults.inverseOnSurface,
    error: Color = LightDefaults.error,
    onError: Color = LightDefaults.onError,
    errorContainer: Color = LightDefaults.errorContainer,
    onErrorContainer: Color = LightDefaults.onErrorContainer,
    outline: Color = LightDefaults.outline,
    outlineVariant: Color = LightDefaults.outlineVariant,
    scrim: Color = LightDefaults.scrim,
    surfaceBright: Color = LightDefaults.surfaceBright,
    surfaceContainer: Color = LightDefaults.surfaceContainer,
    surfaceContainerHigh: Color = LightDefaults.surfaceContainerHigh,
    surfaceContainerHighest: Color = LightDefaults.surfaceContainerHighest,
    surfaceContainerLow: Color = LightDefaults.surfaceContainerLow,
    surfaceContainerLowest: Color = LightDefaults.surfaceContainerLowest,
    surfaceDim: Color = LightDefaults.surfaceDim,
    primaryFixed: Color = primaryContainer,
    primaryFixedDim: Color = inversePrimary,
    onPrimaryFixed: Color = onPrimaryContainer,
    onPrimaryFixedVariant: Color = primary,
    secondaryFixed: Color = secondaryContainer,
    secondaryFixedDim: Color = secondary,
    onSecondaryFixed: Color = onSecondaryContainer,
    onSecondaryFixedVariant: Color = secondary,
    tertiaryFixed: Color = tertiaryContainer,
    tertiaryFixedDim: Color = tertiary,
    onTertiaryFixed: Color = onTertiaryContainer,
    onTertiaryFixedVariant: Color = tertiary,
): ColorScheme =
    lightColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        inversePrimary = inversePrimary,
        secondary = secondary,
        onSecondary = onSecondary,
        secondaryContainer = secondaryContainer,
        onSecondaryContainer = onSecondaryContainer,
        tertiary = tertiary,
        onTertiary = onTertiary,
        tertiaryContainer = tertiaryContainer,
        onTertiaryContainer = onTertiaryContainer,
        background = background,
        onBackground = onBackground,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = onSurfaceVariant,
        surfaceTint = surfaceTint,
        inverseSurface = inverseSurface,
        inverseOnSurface = inverseOnSurface,
        error = error,
        onError = onError,
        errorContainer = errorContainer,
        onErrorContainer = onErrorContainer,
        outline = outline,
        outlineVariant = outlineVariant,
        scrim = scrim,
        surfaceBright = surfaceBright,
        surfaceContainer = surfaceContainer,
        surfaceContainerHigh = surfaceContainerHigh,
        surfaceContainerHighest = surfaceContainerHighest,
        surfaceContainerLow = surfaceContainerLow,
        surfaceContainerLowest = surfaceContainerLowest,
        surfaceDim = surfaceDim,
    ).withFixedRoles(
        FixedColorRoles(primaryFixed, primaryFixedDim, onPrimaryFixed, onPrimaryFixedVariant, secondaryFixed, secondaryFixedDim, onSecondaryFixed, onSecondaryFixedVariant, tertiaryFixed, tertiaryFixedDim, onTertiaryFixed, onTertiaryFixedVariant)
    )

fun darkColorScheme(
    primary: Color = DarkDefaults.primary,
    onPrimary: Color = DarkDefaults.onPrimary,
    primaryContainer: Color = DarkDefaults.primaryContainer,
    onPrimaryContainer: Color = DarkDefaults.onPrimaryContainer,
    inversePrimary: Color = DarkDefaults.inversePrimary,
    secondary: Color = DarkDefaults.secondary,
    onSecondary: Color = DarkDefaults.onSecondary,
    secondaryContainer: Color = DarkDefaults.secondaryContainer,
    onSecondaryContainer: Color = DarkDefaults.onSecondaryContainer,
    tertiary: Color = DarkDefaults.tertiary,
    onTertiary: Color = DarkDefaults.onTertiary,
    tertiaryContainer: Color = DarkDefaults.tertiaryContainer,
    onTertiaryContainer: Color = DarkDefaults.onTertiaryContainer,
    background: Color = DarkDefaults.background,
    onBackground: Color = DarkDefaults.onBackground,
    surface: Color = DarkDefaults.surface,
    onSurface: Color = DarkDefaults.onSurface,
    surfaceVariant: Color = DarkDefaults.surfaceVariant,
    onSurfaceVariant: Color = DarkDefaults.onSurfaceVariant,
    surfaceTint: Color = DarkDefaults.surfaceTint,
    inverseSurface: Color = DarkDefaults.inverseSurface,
    inverseOnSurface: Color = DarkDefaults.inverseOnSurface,
    error: Color = DarkDefaults.error,
    onError: Color = DarkDefaults.onError,
    errorContainer: Color = DarkDefaults.errorContainer,
    onErrorContainer: Color = DarkDefaults.onErrorContainer,
    outline: Color = DarkDefaults.outline,
    outlineVariant: Color = DarkDefaults.outlineVariant,
    scrim: Color = DarkDefaults.scrim,
    surfaceBright: Color = DarkDefaults.surfaceBright,
    surfaceContainer: Color = DarkDefaults.surfaceContainer,
    surfaceContainerHigh: Color = DarkDefaults.surfaceContainerHigh,
    surfaceContainerHighest: Color = DarkDefaults.surfaceContainerHighest,
    surfaceContainerLow: Color = DarkDefaults.surfaceContainerLow,
    surfaceContainerLowest: Color = DarkDefaults.surfaceContainerLowest,
    surfaceDim: Color = DarkDefaults.surfaceDim,
    primaryFixed: Color = primaryContainer,
    primaryFixedDim: Color = inversePrimary,
    onPrimaryFixed: Color = onPrimaryContainer,
    onPrimaryFixedVariant: Color = primary,
    secondaryFixed: Color = secondaryContainer,
    secondaryFixedDim: Color = secondary,
    onSecondaryFixed: Color = onSecondaryContainer,
    onSecondaryFixedVariant: Color = secondary,
    tertiaryFixed: Color = tertiaryContainer,
    tertiaryFixedDim: Color = tertiary,
    onTertiaryFixed: Color = onTertiaryContainer,
    onTertiaryFixedVariant: Color = tertiary,
): ColorScheme =
    darkColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        inversePrimary = inversePrimary,
        secondary = secondary,
        onSecondary = onSecondary,
        secondaryContainer = secondaryContainer,
        onSecondaryContainer = onSecondaryContainer,
        tertiary = tertiary,
        onTertiary = onTertiary,
        tertiaryContainer = tertiaryContainer,
        onTertiaryContainer = onTertiaryContainer,
        background = background,
        onBackground = onBackground,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = onSurfaceVariant,
        surfaceTint = surfaceTint,
        inverseSurface = inverseSurface,
        inverseOnSurface = inverseOnSurface,
        error = error,
        onError = onError,
        errorContainer = errorContainer,
        onErrorContainer = onErrorContainer,
        outline = outline,
        outlineVariant = outlineVariant,
        scrim = scrim,
        surfaceBright = surfaceBright,
        surfaceContainer = surfaceContainer,
        surfaceContainerHigh = surfaceContainerHigh,
        surfaceContainerHighest = surfaceContainerHighest,
        surfaceContainerLow = surfaceContainerLow,
        surfaceContainerLowest = surfaceContainerLowest,
        surfaceDim = surfaceDim,
    ).withFixedRoles(
        FixedColorRoles(primaryFixed, primaryFixedDim, onPrimaryFixed, onPrimaryFixedVariant, secondaryFixed, secondaryFixedDim, onSecondaryFixed, onSecondaryFixedVariant, tertiaryFixed, tertiaryFixedDim, onTertiaryFixed, onTertiaryFixedVariant)
    )

/** The host has no wallpaper to seed colours from: the dynamic schemes are Material's defaults. */
fun dynamicLightColorScheme(context: Context): ColorScheme = lightColorScheme()

/**
 * This ignores the context and returns the default dark scheme. Android's Material3 instead builds
 * the scheme from the system's wallpaper-derived palette.
 */
fun dynamicDarkColorScheme(context: Context): ColorScheme = darkColorScheme()
