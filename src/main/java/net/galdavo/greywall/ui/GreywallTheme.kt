/*
 * Builds the app's Material 3 theme from values kept in shared preferences and draws an optional
 * scanline overlay on top of the whole UI. GreywallTheme reads and migrates the stored theme name,
 * then picks a colour scheme, a typography and overlay settings from it, and hands all three to
 * MaterialTheme. Custom themes go through customColors and customThemeColorScheme: each colour
 * role is taken from the stored palette when it parses, and otherwise from a Material default
 * scheme seeded with the palette's primary. CrtScanlineContent lays a translucent wash, fixed
 * lines and an animated sweep over the content, all tinted from the active primary colour.
 * Preferences are read again only when the caller passes a new themeVersion, so that counter is
 * how a changed setting reaches the screen.
 */
package net.galdavo.greywall.ui

import android.content.Context
import android.os.Build
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import net.galdavo.greywall.core.storage.AvatarSettingsStore
import net.galdavo.greywall.data.CustomThemePalette
import net.galdavo.greywall.data.ThemeColorRole
import net.galdavo.greywall.data.decodeCustomThemePalette
import net.galdavo.greywall.data.normalizedThemeHexColor
import net.galdavo.greywall.data.simplifiedThemePalette

/**
 * Fixed light scheme, used for the "Greywall Light" name and as the light fallback in two places:
 * when the system theme is chosen on devices older than Android 12, and when building a custom
 * scheme throws. Roles not listed take the library's light defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF6D28D9),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE9D5FF),
    onPrimaryContainer = Color(0xFF2E1065),
    secondary = Color(0xFF9333EA),
    background = Color(0xFFFFF7FF),
    surface = Color(0xFFFFF7FF),
    surfaceVariant = Color(0xFFEADCF8),
    error = Color(0xFFB3261E),
    primaryFixed = Color(0xFFE9D5FF),
    primaryFixedDim = Color(0xFFD8B4FE),
    onPrimaryFixed = Color(0xFF2E1065),
    onPrimaryFixedVariant = Color(0xFF4C1D95),
    secondaryFixed = Color(0xFFEADCF8),
    secondaryFixedDim = Color(0xFFD8C2F0),
    onSecondaryFixed = Color(0xFF2D1A3D),
    onSecondaryFixedVariant = Color(0xFF4B365D)
)

/**
 * Fixed dark counterpart of LightColors, used for "Greywall Dark", for the dark system fallback on
 * older devices, and when a custom dark scheme cannot be built. Roles not listed here take the
 * library's dark defaults, so onBackground and onSurface are not set by this code.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFD8B4FE),
    onPrimary = Color(0xFF2E1065),
    primaryContainer = Color(0xFF581C87),
    secondary = Color(0xFFE9D5FF),
    background = Color(0xFF12071F),
    surface = Color(0xFF12071F),
    surfaceVariant = Color(0xFF332145),
    error = Color(0xFFFFB4AB),
    primaryFixed = Color(0xFF581C87),
    primaryFixedDim = Color(0xFF3B0764),
    onPrimaryFixed = Color(0xFFF7F1FF),
    onPrimaryFixedVariant = Color(0xFFE9D5FF),
    secondaryFixed = Color(0xFF332145),
    secondaryFixedDim = Color(0xFF271736),
    onSecondaryFixed = Color(0xFFF7F1FF),
    onSecondaryFixedVariant = Color(0xFFD3C5E8)
)

/**
 * Root theme wrapper. The stored theme name decides three things: the colour scheme, the
 * typography and whether the scanline overlay runs. The content is wrapped once in movable
 * content, so switching the overlay on or off moves the existing UI rather than recreating it.
 * themeVersion is the only remember key that triggers a new read of preferences. A settings screen
 * therefore has to change it after it writes, or the old values stay in use.
 */
@Composable
fun GreywallTheme(
    themeVersion: Int = 0,
    content: @Composable () -> Unit
) {
    // Only the final system branch of the colour choice uses this. Every named theme is light or
    // dark by its own name, whatever the device setting is.
    val darkTheme = isSystemInDarkTheme()
    // The context is captured by the remember blocks below, by customColors and by the dynamic
    // scheme calls, all of which need it to open preferences or read system colours.
    val context = LocalContext.current
    // Keyed only on themeVersion, so the preference is read on first composition and again only
    // when the caller passes a different number. Recompositions for other reasons reuse the cached
    // name.
    val theme = remember(themeVersion) {
        // The file named by AvatarSettingsStore.PREFS_NAME, opened in private mode. Every
        // preference read in this file uses this same file.
        val prefs = context.getSharedPreferences(AvatarSettingsStore.PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key yields "System", which matches none of the named branches below and so
        // ends in the system or dynamic colour path. The elvis only narrows the nullable platform
        // return type.
        val raw = prefs.getString("theme", "System") ?: "System"
        // Older names are mapped to current ones before use. For example, a stored "Ember" becomes
        // "Ember Dark", and "AMOLED" becomes "Green CRT". Names that are already current pass
        // through unchanged.
        migrateThemeName(raw).also { migrated ->
            if (migrated != raw) {
                // The migrated name is written back only when it differs, so each legacy value is
                // rewritten once. Later reads already find the current name, skip the write and
                // take the else branch of migrateThemeName.
                prefs.edit().putString("theme", migrated).apply()
            }
        }
    }

    // Keyed on the theme as well as the version, so switching between a custom and a built-in
    // theme rebuilds these settings straight away.
    val crtSettings = remember(themeVersion, theme) {
        // The same settings file as the theme name. The four keys read below are private constants
        // declared further down in this file.
        val prefs = context.getSharedPreferences(AvatarSettingsStore.PREFS_NAME, Context.MODE_PRIVATE)
        // A prefix test, so both "Custom Light" and "Custom Dark" read the custom overlay options.
        // Names are already migrated at this point, so a stored bare "Custom" has become "Custom
        // Light" and matches too.
        if (theme.startsWith("Custom")) {
            // Stored floats are clamped to their allowed ranges. For example, a stored speed of 5
            // is read as 3, and a stored alpha of -0.2 is read as 0.
            CrtSettings(
                staticScanlines = prefs.getBoolean(KEY_CUSTOM_CRT_EFFECTS, false),
                movingScanline = prefs.getBoolean(KEY_CUSTOM_CRT_MOVING_SCANLINE, false),
                movingScanlineSpeed = prefs.getFloat(
                    KEY_CUSTOM_CRT_MOVING_SCANLINE_SPEED,
                    DEFAULT_CUSTOM_CRT_MOVING_SCANLINE_SPEED
                ).coerceIn(MIN_CUSTOM_CRT_MOVING_SCANLINE_SPEED, MAX_CUSTOM_CRT_MOVING_SCANLINE_SPEED),
                movingScanlineAlpha = prefs.getFloat(
                    KEY_CUSTOM_CRT_MOVING_SCANLINE_ALPHA,
                    DEFAULT_CUSTOM_CRT_MOVING_SCANLINE_ALPHA
                ).coerceIn(MIN_CUSTOM_CRT_MOVING_SCANLINE_ALPHA, MAX_CUSTOM_CRT_MOVING_SCANLINE_ALPHA)
            )
        } else {
            // Every non-custom theme gets the default CrtSettings, so the custom overlay
            // preferences have no effect outside the custom themes.
            CrtSettings()
        }
    }

    // Exact string match on the migrated name, so a name must match one of these literals
    // character for character. This value is not remembered, so the scheme is rebuilt on each
    // recomposition of this function; for the custom names that means preferences are read each
    // time. Roles that a branch leaves out take the library default for its light or dark variant.
    val colors = when (theme) {
        "Greywall Light" -> LightColors
        "Greywall Dark" -> DarkColors
        "Midnight Dark" -> darkColorScheme(
            primary = Color(0xFF9DB8FF),
            onPrimary = Color(0xFF002E69),
            primaryContainer = Color(0xFF004493),
            onPrimaryContainer = Color(0xFFDCE2FF),
            secondary = Color(0xFFC4C8EA),
            onSecondary = Color(0xFF2C3150),
            secondaryContainer = Color(0xFF424766),
            onSecondaryContainer = Color(0xFFE0E3FF),
            background = Color.Black,
            onBackground = Color(0xFFECEFF8),
            surface = Color.Black,
            onSurface = Color(0xFFECEFF8),
            surfaceVariant = Color(0xFF151A24),
            onSurfaceVariant = Color(0xFFC3C7D3),
            error = Color(0xFFFFB4AB),
            primaryFixed = Color(0xFF004493),
            primaryFixedDim = Color(0xFF00336F),
            onPrimaryFixed = Color(0xFFDCE2FF),
            onPrimaryFixedVariant = Color(0xFFB4C7FF),
            secondaryFixed = Color(0xFF424766),
            secondaryFixedDim = Color(0xFF32364F),
            onSecondaryFixed = Color(0xFFE0E3FF),
            onSecondaryFixedVariant = Color(0xFFC4C8EA)
        )
        "Midnight Light" -> lightColorScheme(
            primary = Color(0xFF2357C6),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFDCE2FF),
            onPrimaryContainer = Color(0xFF001A44),
            secondary = Color(0xFF5B6590),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFE0E3FF),
            onSecondaryContainer = Color(0xFF171E3B),
            background = Color(0xFFF8FAFF),
            surface = Color(0xFFF8FAFF),
            surfaceVariant = Color(0xFFE0E2EC),
            onSurfaceVariant = Color(0xFF444754),
            error = Color(0xFFBA1A1A),
            primaryFixed = Color(0xFFDCE2FF),
            primaryFixedDim = Color(0xFFB4C7FF),
            onPrimaryFixed = Color(0xFF001A44),
            onPrimaryFixedVariant = Color(0xFF004493),
            secondaryFixed = Color(0xFFE0E3FF),
            secondaryFixedDim = Color(0xFFC4C8EA),
            onSecondaryFixed = Color(0xFF171E3B),
            onSecondaryFixedVariant = Color(0xFF424766)
        )
        "High Contrast Dark" -> darkColorScheme(
            primary = Color.White,
            onPrimary = Color.Black,
            primaryContainer = Color.White,
            onPrimaryContainer = Color.Black,
            secondary = Color(0xFFE0E0E0),
            onSecondary = Color.Black,
            secondaryContainer = Color(0xFF1A1A1A),
            onSecondaryContainer = Color.White,
            background = Color.Black,
            surface = Color.Black,
            surfaceVariant = Color(0xFF1A1A1A),
            error = Color(0xFFFF6B6B),
            primaryFixed = Color.White,
            primaryFixedDim = Color(0xFFE0E0E0),
            onPrimaryFixed = Color.Black,
            onPrimaryFixedVariant = Color(0xFF222222),
            secondaryFixed = Color(0xFF1A1A1A),
            secondaryFixedDim = Color(0xFF111111),
            onSecondaryFixed = Color.White,
            onSecondaryFixedVariant = Color(0xFFE0E0E0)
        )
        "High Contrast Light" -> lightColorScheme(
            primary = Color.Black,
            onPrimary = Color.White,
            primaryContainer = Color.Black,
            onPrimaryContainer = Color.White,
            secondary = Color(0xFF333333),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFEDEDED),
            onSecondaryContainer = Color.Black,
            background = Color.White,
            surface = Color.White,
            surfaceVariant = Color(0xFFEDEDED),
            error = Color(0xFF8B0000),
            primaryFixed = Color.Black,
            primaryFixedDim = Color(0xFF222222),
            onPrimaryFixed = Color.White,
            onPrimaryFixedVariant = Color(0xFFE0E0E0),
            secondaryFixed = Color(0xFFEDEDED),
            secondaryFixedDim = Color(0xFFD6D6D6),
            onSecondaryFixed = Color.Black,
            onSecondaryFixedVariant = Color(0xFF222222)
        )
        "Green CRT" -> darkColorScheme(
            primary = Color(0xFF39FF14),
            onPrimary = Color(0xFF001900),
            primaryContainer = Color(0xFF06440C),
            onPrimaryContainer = Color(0xFFC8FFB8),
            secondary = Color(0xFF9BFF8B),
            onSecondary = Color(0xFF06300A),
            secondaryContainer = Color(0xFF0A2A0A),
            onSecondaryContainer = Color(0xFFC8FFB8),
            tertiary = Color(0xFFB8FF72),
            onTertiary = Color(0xFF153300),
            tertiaryContainer = Color(0xFF173E04),
            onTertiaryContainer = Color(0xFFD9FFB3),
            background = Color.Black,
            onBackground = Color(0xFFD0FFC6),
            surface = Color.Black,
            onSurface = Color(0xFFD0FFC6),
            surfaceVariant = Color(0xFF061406),
            onSurfaceVariant = Color(0xFF99F08B),
            error = Color(0xFFFFB4AB),
            outline = Color(0xFF2B7D2B),
            outlineVariant = Color(0xFF123B12),
            surfaceContainer = Color(0xFF041104),
            surfaceContainerHigh = Color(0xFF071A07),
            surfaceContainerHighest = Color(0xFF0B230B),
            surfaceContainerLow = Color(0xFF020802),
            surfaceContainerLowest = Color.Black,
            primaryFixed = Color(0xFF00E85A),
            primaryFixedDim = Color(0xFF00A63C),
            onPrimaryFixed = Color(0xFF001900),
            onPrimaryFixedVariant = Color(0xFF003A0A),
            secondaryFixed = Color(0xFF031A05),
            secondaryFixedDim = Color(0xFF021103),
            onSecondaryFixed = Color(0xFFD0FFC6),
            onSecondaryFixedVariant = Color(0xFF99F08B)
        )
        "Orange CRT" -> darkColorScheme(
            primary = Color(0xFFFFB000),
            onPrimary = Color(0xFF241000),
            primaryContainer = Color(0xFF7A3300),
            onPrimaryContainer = Color(0xFFFFE0B2),
            secondary = Color(0xFFFFC47A),
            onSecondary = Color(0xFF301500),
            secondaryContainer = Color(0xFF3A1800),
            onSecondaryContainer = Color(0xFFFFD9A8),
            tertiary = Color(0xFFFFE066),
            onTertiary = Color(0xFF2C2100),
            tertiaryContainer = Color(0xFF563D00),
            onTertiaryContainer = Color(0xFFFFE9A6),
            background = Color.Black,
            onBackground = Color(0xFFFFD29A),
            surface = Color.Black,
            onSurface = Color(0xFFFFD29A),
            surfaceVariant = Color(0xFF1A0B00),
            onSurfaceVariant = Color(0xFFFFB56D),
            error = Color(0xFFFFB4AB),
            outline = Color(0xFF9A4E00),
            outlineVariant = Color(0xFF4A2500),
            surfaceContainer = Color(0xFF110700),
            surfaceContainerHigh = Color(0xFF1A0B00),
            surfaceContainerHighest = Color(0xFF241000),
            surfaceContainerLow = Color(0xFF080300),
            surfaceContainerLowest = Color.Black,
            primaryFixed = Color(0xFFFF9F1C),
            primaryFixedDim = Color(0xFFC56D00),
            onPrimaryFixed = Color(0xFF241000),
            onPrimaryFixedVariant = Color(0xFF4A1F00),
            secondaryFixed = Color(0xFF241000),
            secondaryFixedDim = Color(0xFF160900),
            onSecondaryFixed = Color(0xFFFFD29A),
            onSecondaryFixedVariant = Color(0xFFFFB56D)
        )
        "Orange Light" -> lightColorScheme(
            primary = Color(0xFFB75D00),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFFFDCC2),
            onPrimaryContainer = Color(0xFF311300),
            secondary = Color(0xFF7A5C43),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFFFDCC2),
            onSecondaryContainer = Color(0xFF2C1603),
            background = Color(0xFFFFF8F3),
            surface = Color(0xFFFFF8F3),
            surfaceVariant = Color(0xFFF2DED0),
            onSurfaceVariant = Color(0xFF584133),
            error = Color(0xFFBA1A1A),
            primaryFixed = Color(0xFFFFD2A1),
            primaryFixedDim = Color(0xFFFFB56D),
            onPrimaryFixed = Color(0xFF311300),
            onPrimaryFixedVariant = Color(0xFF7A3400),
            secondaryFixed = Color(0xFFFFE4CC),
            secondaryFixedDim = Color(0xFFFFD0A8),
            onSecondaryFixed = Color(0xFF2C1603),
            onSecondaryFixedVariant = Color(0xFF5D412C)
        )
        "Orange Dark" -> darkColorScheme(
            primary = Color(0xFFFF9D2E),
            onPrimary = Color(0xFF341500),
            primaryContainer = Color(0xFFD86400),
            onPrimaryContainer = Color(0xFFFFF0E0),
            secondary = Color(0xFFFFC48A),
            onSecondary = Color(0xFF3B1B00),
            secondaryContainer = Color(0xFF4E2500),
            onSecondaryContainer = Color(0xFFFFD8B0),
            background = Color.Black,
            onBackground = Color(0xFFFFF1E6),
            surface = Color.Black,
            onSurface = Color(0xFFFFF1E6),
            surfaceVariant = Color(0xFF1F1005),
            onSurfaceVariant = Color(0xFFEAC5A7),
            error = Color(0xFFFFB4AB),
            primaryFixed = Color(0xFFFF8A00),
            primaryFixedDim = Color(0xFFC65D00),
            onPrimaryFixed = Color(0xFF1C0C00),
            onPrimaryFixedVariant = Color(0xFF341500),
            secondaryFixed = Color(0xFF3A1A00),
            secondaryFixedDim = Color(0xFF261000),
            onSecondaryFixed = Color(0xFFFFD8B0),
            onSecondaryFixedVariant = Color(0xFFFFB56D)
        )
        "Ocean Light" -> lightColorScheme(
            primary = Color(0xFF006E9C),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFC7E7FF),
            onPrimaryContainer = Color(0xFF001E30),
            secondary = Color(0xFF40677D),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFC4E7FA),
            onSecondaryContainer = Color(0xFF001E2C),
            background = Color(0xFFF5FAFF),
            surface = Color(0xFFF5FAFF),
            surfaceVariant = Color(0xFFDCE8F0),
            onSurfaceVariant = Color(0xFF40545F),
            primaryFixed = Color(0xFFC7E7FF),
            primaryFixedDim = Color(0xFFA6D8F5),
            onPrimaryFixed = Color(0xFF001E30),
            onPrimaryFixedVariant = Color(0xFF004B6C),
            secondaryFixed = Color(0xFFC4E7FA),
            secondaryFixedDim = Color(0xFFA5D0E8),
            onSecondaryFixed = Color(0xFF001E2C),
            onSecondaryFixedVariant = Color(0xFF244A5C)
        )
        "Ocean Dark" -> darkColorScheme(
            primary = Color(0xFF82D2FF),
            onPrimary = Color(0xFF00344D),
            primaryContainer = Color(0xFF005072),
            onPrimaryContainer = Color(0xFFC7E7FF),
            secondary = Color(0xFFA5CFE8),
            onSecondary = Color(0xFF0D3444),
            secondaryContainer = Color(0xFF244A5C),
            onSecondaryContainer = Color(0xFFC4E7FA),
            background = Color(0xFF06141B),
            surface = Color(0xFF06141B),
            surfaceVariant = Color(0xFF20333D),
            onSurfaceVariant = Color(0xFFB7CAD4),
            primaryFixed = Color(0xFF005072),
            primaryFixedDim = Color(0xFF003A55),
            onPrimaryFixed = Color(0xFFC7E7FF),
            onPrimaryFixedVariant = Color(0xFFA6D8F5),
            secondaryFixed = Color(0xFF244A5C),
            secondaryFixedDim = Color(0xFF193745),
            onSecondaryFixed = Color(0xFFC4E7FA),
            onSecondaryFixedVariant = Color(0xFFA5D0E8)
        )
        "Slate Light" -> lightColorScheme(
            primary = Color(0xFF4867D9),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFDDE1FF),
            onPrimaryContainer = Color(0xFF001457),
            secondary = Color(0xFF5C6280),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFE1E4FF),
            onSecondaryContainer = Color(0xFF181D36),
            background = Color(0xFFF8F8FF),
            surface = Color(0xFFF8F8FF),
            surfaceVariant = Color(0xFFE1E2EC),
            onSurfaceVariant = Color(0xFF444650),
            error = Color(0xFFBA1A1A),
            primaryFixed = Color(0xFFDDE1FF),
            primaryFixedDim = Color(0xFFB9C4FF),
            onPrimaryFixed = Color(0xFF001457),
            onPrimaryFixedVariant = Color(0xFF314AA3),
            secondaryFixed = Color(0xFFE1E4FF),
            secondaryFixedDim = Color(0xFFC5C8DE),
            onSecondaryFixed = Color(0xFF181D36),
            onSecondaryFixedVariant = Color(0xFF444758)
        )
        "Slate Dark" -> darkColorScheme(
            primary = Color(0xFFAFC2FF),
            onPrimary = Color(0xFF002D70),
            primaryContainer = Color(0xFF314AA3),
            onPrimaryContainer = Color(0xFFDDE1FF),
            secondary = Color(0xFFC5C8DE),
            onSecondary = Color(0xFF2E3142),
            secondaryContainer = Color(0xFF444758),
            onSecondaryContainer = Color(0xFFE1E4FF),
            background = Color(0xFF0D1020),
            surface = Color(0xFF0D1020),
            surfaceVariant = Color(0xFF292B36),
            onSurfaceVariant = Color(0xFFC6C6D1),
            error = Color(0xFFFFB4AB),
            primaryFixed = Color(0xFF314AA3),
            primaryFixedDim = Color(0xFF223575),
            onPrimaryFixed = Color(0xFFDDE1FF),
            onPrimaryFixedVariant = Color(0xFFB9C4FF),
            secondaryFixed = Color(0xFF444758),
            secondaryFixedDim = Color(0xFF333644),
            onSecondaryFixed = Color(0xFFE1E4FF),
            onSecondaryFixedVariant = Color(0xFFC5C8DE)
        )
        "Rose Dark" -> darkColorScheme(
            primary = Color(0xFFFF8FB7),
            onPrimary = Color(0xFF65002F),
            primaryContainer = Color(0xFF9B0049),
            onPrimaryContainer = Color(0xFFFFD9E6),
            secondary = Color(0xFFE5B8C8),
            onSecondary = Color(0xFF432331),
            secondaryContainer = Color(0xFF5D3947),
            onSecondaryContainer = Color(0xFFFFD9E6),
            background = Color(0xFF1E0A12),
            surface = Color(0xFF1E0A12),
            surfaceVariant = Color(0xFF3B2630),
            onSurfaceVariant = Color(0xFFD6C1CA),
            error = Color(0xFFFFB4AB),
            primaryFixed = Color(0xFF9B0049),
            primaryFixedDim = Color(0xFF730035),
            onPrimaryFixed = Color(0xFFFFD9E6),
            onPrimaryFixedVariant = Color(0xFFFFB1CD),
            secondaryFixed = Color(0xFF5D3947),
            secondaryFixedDim = Color(0xFF442932),
            onSecondaryFixed = Color(0xFFFFD9E6),
            onSecondaryFixedVariant = Color(0xFFE5B8C8)
        )
        "Rose Light" -> lightColorScheme(
            primary = Color(0xFFD81B60),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFFFD9E6),
            onPrimaryContainer = Color(0xFF3F001D),
            secondary = Color(0xFF8A4E65),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFFFD9E6),
            onSecondaryContainer = Color(0xFF351121),
            background = Color(0xFFFFF7FA),
            surface = Color(0xFFFFF7FA),
            surfaceVariant = Color(0xFFF2DDE5),
            onSurfaceVariant = Color(0xFF57414A),
            error = Color(0xFFBA1A1A),
            primaryFixed = Color(0xFFFFD9E6),
            primaryFixedDim = Color(0xFFFFB1CD),
            onPrimaryFixed = Color(0xFF3F001D),
            onPrimaryFixedVariant = Color(0xFF9B0049),
            secondaryFixed = Color(0xFFFFD9E6),
            secondaryFixedDim = Color(0xFFE5B8C8),
            onSecondaryFixed = Color(0xFF351121),
            onSecondaryFixedVariant = Color(0xFF5D3947)
        )
        "Forest Light" -> lightColorScheme(
            primary = Color(0xFF2F7D20),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFB9F99D),
            onPrimaryContainer = Color(0xFF062100),
            secondary = Color(0xFF4E6F45),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFD1EFC4),
            onSecondaryContainer = Color(0xFF0D2008),
            background = Color(0xFFF7FFE9),
            surface = Color(0xFFF7FFE9),
            surfaceVariant = Color(0xFFDDEBD3),
            onSurfaceVariant = Color(0xFF42513D),
            primaryFixed = Color(0xFFB9F99D),
            primaryFixedDim = Color(0xFF9EE683),
            onPrimaryFixed = Color(0xFF062100),
            onPrimaryFixedVariant = Color(0xFF1D5D12),
            secondaryFixed = Color(0xFFD1EFC4),
            secondaryFixedDim = Color(0xFFB9DCAF),
            onSecondaryFixed = Color(0xFF0D2008),
            onSecondaryFixedVariant = Color(0xFF374D31)
        )
        "Forest Dark" -> darkColorScheme(
            primary = Color(0xFF7EE36B),
            onPrimary = Color(0xFF073900),
            primaryContainer = Color(0xFF1D5D12),
            onPrimaryContainer = Color(0xFFB9F99D),
            secondary = Color(0xFFB5D6A8),
            onSecondary = Color(0xFF21361C),
            secondaryContainer = Color(0xFF374D31),
            onSecondaryContainer = Color(0xFFD1EFC4),
            background = Color(0xFF071506),
            surface = Color(0xFF071506),
            surfaceVariant = Color(0xFF24331F),
            onSurfaceVariant = Color(0xFFC1D0B7),
            primaryFixed = Color(0xFF1D5D12),
            primaryFixedDim = Color(0xFF16470D),
            onPrimaryFixed = Color(0xFFB9F99D),
            onPrimaryFixedVariant = Color(0xFF9EE683),
            secondaryFixed = Color(0xFF374D31),
            secondaryFixedDim = Color(0xFF293B25),
            onSecondaryFixed = Color(0xFFD1EFC4),
            onSecondaryFixedVariant = Color(0xFFB9DCAF)
        )
        "Teal Light" -> lightColorScheme(
            primary = Color(0xFF00796B),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFA7FFF0),
            onPrimaryContainer = Color(0xFF00201B),
            secondary = Color(0xFF4B6F68),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFCDEDE6),
            onSecondaryContainer = Color(0xFF06201C),
            background = Color(0xFFF3FFFC),
            surface = Color(0xFFF3FFFC),
            surfaceVariant = Color(0xFFD6E7E2),
            onSurfaceVariant = Color(0xFF3F514D),
            error = Color(0xFFBA1A1A),
            primaryFixed = Color(0xFFA7FFF0),
            primaryFixedDim = Color(0xFF6FDACB),
            onPrimaryFixed = Color(0xFF00201B),
            onPrimaryFixedVariant = Color(0xFF005048),
            secondaryFixed = Color(0xFFCDEDE6),
            secondaryFixedDim = Color(0xFFB0CCC6),
            onSecondaryFixed = Color(0xFF06201C),
            onSecondaryFixedVariant = Color(0xFF334B46)
        )
        "Teal Dark" -> darkColorScheme(
            primary = Color(0xFF6FDACB),
            onPrimary = Color(0xFF003730),
            primaryContainer = Color(0xFF005048),
            onPrimaryContainer = Color(0xFFA7FFF0),
            secondary = Color(0xFFB0CCC6),
            onSecondary = Color(0xFF1C3530),
            secondaryContainer = Color(0xFF334B46),
            onSecondaryContainer = Color(0xFFCDEDE6),
            background = Color(0xFF061512),
            surface = Color(0xFF061512),
            surfaceVariant = Color(0xFF243A35),
            onSurfaceVariant = Color(0xFFBDCEC9),
            error = Color(0xFFFFB4AB),
            primaryFixed = Color(0xFF005048),
            primaryFixedDim = Color(0xFF003D37),
            onPrimaryFixed = Color(0xFFA7FFF0),
            onPrimaryFixedVariant = Color(0xFF6FDACB),
            secondaryFixed = Color(0xFF334B46),
            secondaryFixedDim = Color(0xFF263A36),
            onSecondaryFixed = Color(0xFFCDEDE6),
            onSecondaryFixedVariant = Color(0xFFB0CCC6)
        )
        "Ember Light" -> lightColorScheme(
            primary = Color(0xFFB44F00),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFFFDCC2),
            onPrimaryContainer = Color(0xFF351000),
            secondary = Color(0xFF80533B),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFFFDCCB),
            onSecondaryContainer = Color(0xFF32180A),
            background = Color(0xFFFFFBF7),
            surface = Color(0xFFFFFBF7),
            surfaceVariant = Color(0xFFF0DFD2),
            onSurfaceVariant = Color(0xFF574336),
            error = Color(0xFFBA1A1A),
            primaryFixed = Color(0xFFFFC091),
            primaryFixedDim = Color(0xFFFFA058),
            onPrimaryFixed = Color(0xFF351000),
            onPrimaryFixedVariant = Color(0xFF773100),
            secondaryFixed = Color(0xFFFFDCCB),
            secondaryFixedDim = Color(0xFFE7BEA2),
            onSecondaryFixed = Color(0xFF32180A),
            onSecondaryFixedVariant = Color(0xFF624024)
        )
        "Ember Dark" -> darkColorScheme(
            primary = Color(0xFFFFB36C),
            onPrimary = Color(0xFF4B2700),
            primaryContainer = Color(0xFF7A3F00),
            onPrimaryContainer = Color(0xFFFFDCC2),
            secondary = Color(0xFFE7BEA2),
            onSecondary = Color(0xFF48290F),
            secondaryContainer = Color(0xFF624024),
            onSecondaryContainer = Color(0xFFFFDCCB),
            background = Color.Black,
            onBackground = Color(0xFFFFF1E6),
            surface = Color.Black,
            onSurface = Color(0xFFFFF1E6),
            surfaceVariant = Color(0xFF1C1713),
            onSurfaceVariant = Color(0xFFD8C3B5),
            error = Color(0xFFFFB4AB),
            primaryFixed = Color(0xFF7A3F00),
            primaryFixedDim = Color(0xFF5C2E00),
            onPrimaryFixed = Color(0xFFFFDCC2),
            onPrimaryFixedVariant = Color(0xFFFFA058),
            secondaryFixed = Color(0xFF624024),
            secondaryFixedDim = Color(0xFF4A301B),
            onSecondaryFixed = Color(0xFFFFDCCB),
            onSecondaryFixedVariant = Color(0xFFE7BEA2)
        )
        "Custom Light" -> customColors(context, dark = false)
        "Custom Dark" -> customColors(context, dark = true)
        else -> {
            // Reached for "System" and for any stored name that is not listed above, so an unknown
            // value still gets a usable scheme.
            when {
                // Dynamic colour schemes exist from Android 12 (API level S) on. There the system
                // provides the colours, and the device's dark setting picks the dark variant.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && darkTheme ->
                    dynamicDarkColorScheme(context)
                // The light dynamic scheme on Android 12 and later, when the device is not in dark
                // mode.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    dynamicLightColorScheme(context)
                // Before Android 12 there is no dynamic colour, so the fixed schemes are chosen by
                // the device's dark setting.
                darkTheme ->
                    DarkColors
                else ->
                    LightColors
            }
        }
    }

    // Typography is remembered with the same keys as the overlay settings. A change to the font
    // preferences shows only once themeVersion or the theme name changes.
    val typography = remember(themeVersion, theme) {
        // The two CRT themes always use monospace at the default sizes, so custom font choices do
        // not apply to them. Every other theme goes through appTypography, which scales only for
        // custom themes.
        if (isCrtTheme(theme)) scaled(Typography(), FontFamily.Monospace, 1f)
        else appTypography(context, custom = theme.startsWith("Custom"))
    }

    // The content moves between the two branches below when the overlay is turned on or off,
    // keeping its state (the open screen, the navigation) instead of starting again.
    val currentContent by rememberUpdatedState(content)
    // Remembered without keys, so one movable instance lives as long as this composable. It calls
    // currentContent, so it always runs the newest content lambda even though the instance itself
    // never changes.
    val movableContent = remember { movableContentOf { currentContent() } }

    // The overlay is built inside MaterialTheme's content. When CrtScanlineContent reads
    // MaterialTheme.colorScheme for its tint, it therefore gets the scheme chosen above rather
    // than an outer one.
    MaterialTheme(
        colorScheme = colors,
        typography = typography,
        content = {
            val crtEnabled = isCrtTheme(theme) || crtSettings.enabled
            if (crtEnabled) {
                // For the two CRT themes, static scanlines are on even though their CrtSettings
                // are the defaults. The moving sweep, its speed and its alpha come only from the
                // settings object.
                CrtScanlineContent(
                    staticScanlines = isCrtTheme(theme) || crtSettings.staticScanlines,
                    movingScanline = crtSettings.movingScanline,
                    movingScanlineSpeed = crtSettings.movingScanlineSpeed,
                    movingScanlineAlpha = crtSettings.movingScanlineAlpha,
                    content = movableContent
                )
            } else {
                // The same movable instance as in the overlay branch. Toggling crtEnabled moves
                // this subtree between parents instead of disposing it.
                movableContent()
            }
        }
    )
}

/**
 * Applies a custom palette to part of the UI. The colours come from customThemeColorScheme and the
 * typography is kept from the enclosing theme. Nothing is read from preferences and no scanline
 * overlay is added, so the palette and dark flag fully decide the colours.
 */
@Composable
fun GreywallThemeOverride(
    palette: CustomThemePalette,
    dark: Boolean,
    content: @Composable () -> Unit
) {
    // Passing the current MaterialTheme.typography keeps whatever fonts and scaling the outer
    // theme set up, so only the colours change inside the override.
    MaterialTheme(
        colorScheme = customThemeColorScheme(palette, dark),
        typography = MaterialTheme.typography,
        content = content
    )
}

/**
 * Draws the content and then a full-size Canvas on top of it. The Canvas paints a faint wash,
 * optional horizontal lines every 4 dp and an optional bright band with a fading trail that sweeps
 * from top to bottom. All colours are the theme's primary at different alphas. The sweep position
 * comes from an infinite transition whose length depends on the speed.
 */
@Composable
private fun CrtScanlineContent(
    staticScanlines: Boolean,
    movingScanline: Boolean,
    movingScanlineSpeed: Float,
    movingScanlineAlpha: Float,
    content: @Composable () -> Unit
) {
    // A Box stacks its children in order, so the Canvas added after the content is painted over
    // it. The Canvas has no input handling, so touches still reach the content underneath.
    Box(modifier = Modifier.fillMaxSize()) {
        // Emitted first so that it sits below the overlay in drawing order.
        content()
        // The overlay is tinted from the active scheme's primary colour, so custom themes use
        // their own primary.
        val tint = MaterialTheme.colorScheme.primary
        // The static lines use a fixed alpha that does not depend on the moving-scanline alpha
        // setting.
        val scanlineColor = tint.copy(alpha = 0.075f)
        // The wash alpha is a third of the line alpha and is painted over the whole area on every
        // draw.
        val washColor = tint.copy(alpha = 0.025f)
        // Clamped to 0..1 here as well, so the values passed in stay in range even when they do
        // not come through the clamped settings path.
        val scanlineAlpha = movingScanlineAlpha.coerceIn(MIN_CUSTOM_CRT_MOVING_SCANLINE_ALPHA, MAX_CUSTOM_CRT_MOVING_SCANLINE_ALPHA)
        // The band alpha scales with the setting. At an alpha of 1 the band is drawn at 0.20, and
        // at 0.5 it is drawn at 0.10.
        val sweepColor = tint.copy(alpha = scanlineAlpha * 0.20f)
        // The centre line is almost three times stronger than the band. An alpha setting of 1
        // gives 0.58, and 0.5 gives 0.29.
        val sweepHighlightColor = tint.copy(alpha = scanlineAlpha * 0.58f)
        // Higher speed means a shorter sweep. A speed of 1 gives 2600 ms; 3 gives 2600 / 3 =
        // 866.7, rounded to 867 ms; 0.25 gives 10400 ms. With the speed clamped, the result stays
        // inside the outer 650..12000 ms bounds.
        val sweepDuration = (2600f / movingScanlineSpeed.coerceIn(MIN_CUSTOM_CRT_MOVING_SCANLINE_SPEED, MAX_CUSTOM_CRT_MOVING_SCANLINE_SPEED))
            .roundToInt()
            .coerceIn(650, 12_000)
        // When the sweep is off, no transition is created at all and the position stays at 0. It
        // is not used in that case because the draw step checks movingScanline again.
        val sweepProgress = if (movingScanline) {
            // Keying on the duration throws away the running transition and starts a new one
            // whenever the speed changes, so the new tween length applies at once from the start
            // of a sweep.
            key(sweepDuration) {
                // The label only names the transition for animation tooling; it has no effect on
                // behaviour.
                val transition = rememberInfiniteTransition(label = "crt-moving-scanline")
                // Runs from -0.18 to 1.18 and then jumps back with Restart. The band and its trail
                // start above the top edge and leave below the bottom edge, as traced at the
                // position formula in the Canvas. No easing is given, so the tween uses its
                // default easing.
                transition.animateFloat(
                    initialValue = -0.18f,
                    targetValue = 1.18f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(durationMillis = sweepDuration),
                        repeatMode = RepeatMode.Restart
                    ),
                    label = "crt-moving-scanline-position"
                ).value
            }
        } else {
            // A placeholder position. The moving-band drawing below is skipped when movingScanline
            // is false, so this value is never drawn.
            0f
        }
        // Fills the same Box as the content. The lambda reads sweepProgress, so each new animation
        // value redraws the overlay.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // A single rectangle over the whole canvas, drawn whether or not either set of lines
            // is enabled.
            drawRect(washColor)
            // Built-in CRT themes always arrive here with true, as the caller forces it for them.
            if (staticScanlines) {
                // Lines repeat every 4 dp, converted to pixels for the current density.
                val spacing = 4.dp.toPx()
                // Each line is 1 dp thick, so three quarters of each 4 dp period is left
                // uncovered.
                val stroke = 1.dp.toPx()
                // The first line sits at the very top edge, with its stroke centred on y = 0.
                var y = 0f
                // For an area 800 dp tall this draws lines at 0, 4, …, 796 dp, which makes 200
                // lines. An area of zero height draws none.
                while (y < size.height) {
                    // Each line spans the full width at the same faint tint.
                    drawLine(
                        color = scanlineColor,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = stroke
                    )
                    // Advancing by the fixed spacing ends the loop once y reaches the height.
                    y += spacing
                }
            }
            // An alpha of 0 skips the band, the trail and the centre line entirely rather than
            // drawing them invisibly.
            if (movingScanline && scanlineAlpha > 0f) {
                // The band is centred on the sweep position, extending 6 dp above it and 6 dp
                // below.
                val bandHeight = 12.dp.toPx()
                // The trail is 108 dp unless the area is shorter than 216 dp; then it is limited
                // to half the height. For example, an area 150 dp tall gets a 75 dp trail.
                val afterglowHeight = 108.dp.toPx().coerceAtMost(size.height / 2f)
                // The sweep covers the height plus one trail length. On an 800 dp area with a 108
                // dp trail, that is 908 dp.
                val travel = size.height + afterglowHeight
                // Continuing the 908 dp example: at -0.18 the line is at 908 × -0.18 - 54 ≈ -217
                // dp, with its trail above that, so everything is off screen. At 1.18 it is at ≈
                // 1017 dp, below the bottom edge, and the trail top is at ≈ 909 dp, also below the
                // 800 dp edge.
                val y = travel * sweepProgress - afterglowHeight * 0.5f
                // The trail is drawn as 18 stacked slices, not as a gradient.
                val afterglowSliceCount = 18
                // A 108 dp trail gives slices of 6 dp each.
                val afterglowSliceHeight = afterglowHeight / afterglowSliceCount
                // Fading trail drawn above the moving band
                repeat(afterglowSliceCount) { index ->
                    val fade = 1f - index.toFloat() / afterglowSliceCount
                    // Slice 0 sits directly above the line and slice 17 is the farthest. The fade
                    // is squared, so at an alpha setting of 1 slice 0 is drawn at 0.17, slice 9 at
                    // 0.17 × 0.5² ≈ 0.043 and slice 17 at about 0.0005. Each slice is 1 dp taller
                    // than its step, so neighbouring slices overlap and no seam shows between
                    // them.
                    drawRect(
                        color = tint.copy(alpha = 0.17f * scanlineAlpha * fade * fade),
                        topLeft = Offset(0f, y - afterglowSliceHeight * (index + 1)),
                        size = Size(size.width, afterglowSliceHeight + 1.dp.toPx())
                    )
                }
                // Drawn after the trail, so the band covers the slice nearest to it.
                drawRect(
                    color = sweepColor,
                    topLeft = Offset(0f, y - bandHeight * 0.5f),
                    size = Size(size.width, bandHeight)
                )
                // A 2 dp line exactly at the sweep position, drawn last so that it is the
                // brightest part of the overlay.
                drawLine(
                    color = sweepHighlightColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 2.dp.toPx()
                )
            }
        }
    }
}

/**
 * Exact match on the two migrated CRT names. Older names such as "Green CRT Light" or "AMOLED"
 * only count because migrateThemeName maps them to one of these first.
 */
private fun isCrtTheme(theme: String): Boolean =
    theme == "Green CRT" || theme == "Orange CRT"

/**
 * The speed used when no value is stored; it gives a 2600 ms sweep.
 */
private const val DEFAULT_CUSTOM_CRT_MOVING_SCANLINE_SPEED = 1f
/**
 * The slowest allowed speed. It sets the longest sweep at 2600 / 0.25 = 10400 ms.
 */
private const val MIN_CUSTOM_CRT_MOVING_SCANLINE_SPEED = 0.25f
/**
 * The fastest allowed speed, giving the shortest sweep of about 867 ms.
 */
private const val MAX_CUSTOM_CRT_MOVING_SCANLINE_SPEED = 3f
/**
 * With no stored value, the sweep is drawn at full strength: 0.20 for the band and 0.58 for the
 * line.
 */
private const val DEFAULT_CUSTOM_CRT_MOVING_SCANLINE_ALPHA = 1f
/**
 * An alpha of 0 is allowed, and the draw step then skips the moving band altogether.
 */
private const val MIN_CUSTOM_CRT_MOVING_SCANLINE_ALPHA = 0f
/**
 * The upper bound is 1, so the band's alpha can never exceed 0.20 and the line's never exceeds
 * 0.58.
 */
private const val MAX_CUSTOM_CRT_MOVING_SCANLINE_ALPHA = 1f
/**
 * Boolean preference that turns the static scanlines on for custom themes. It is read only when
 * the theme name starts with "Custom".
 */
private const val KEY_CUSTOM_CRT_EFFECTS = "custom_crt_effects"
/**
 * Boolean preference that turns on the moving sweep for custom themes.
 */
private const val KEY_CUSTOM_CRT_MOVING_SCANLINE = "custom_crt_moving_scanline"
/**
 * Float preference for the sweep speed, clamped to the speed bounds above both when it is read and
 * again in CrtScanlineContent.
 */
private const val KEY_CUSTOM_CRT_MOVING_SCANLINE_SPEED = "custom_crt_moving_scanline_speed"
/**
 * Float preference for the sweep strength, clamped to 0..1 when it is read and again before
 * drawing.
 */
private const val KEY_CUSTOM_CRT_MOVING_SCANLINE_ALPHA = "custom_crt_moving_scanline_alpha"

// Maps older stored theme names to their current equivalents
private fun migrateThemeName(theme: String): String = when (theme) {
    "Orange" -> "Orange Light"
    "Midnight" -> "Midnight Dark"
    "High Contrast" -> "High Contrast Dark"
    "Green CRT Light" -> "Green CRT"
    "Green CRT Dark" -> "Green CRT"
    "Orange CRT Light", "Orange CRT Dark" -> "Orange CRT"
    "Rose" -> "Rose Light"
    "Teal" -> "Teal Light"
    "Ember" -> "Ember Dark"
    "Light" -> "Greywall Light"
    "Dark" -> "Greywall Dark"
    "Ocean" -> "Ocean Light"
    "Slate" -> "Slate Dark"
    "Greywall Green" -> "Greywall Light"
    "AMOLED" -> "Green CRT"
    "Custom" -> "Custom Light"
    "Forest" -> "Forest Light"
    else -> theme
}

/**
 * Builds the scheme for the two custom theme names from preferences. It reads the stored palette
 * and a separate primary colour, puts that primary into the palette only when the palette has
 * none, and passes the result to customThemeColorScheme. Any exception along the way gives the
 * fixed scheme of the matching brightness instead.
 */
private fun customColors(context: Context, dark: Boolean): ColorScheme {
    // Any throw from reading preferences, decoding the palette or building the scheme lands in
    // getOrElse, so a bad stored value cannot stop the theme from composing.
    return runCatching {
        // The same settings file that GreywallTheme reads.
        val prefs = context.getSharedPreferences(AvatarSettingsStore.PREFS_NAME, Context.MODE_PRIVATE)
        // The palette is stored as a single string under "custom_palette", and a missing key
        // passes null to the decoder.
        val palette = decodeCustomThemePalette(prefs.getString("custom_palette", null))
        // When the stored primary is missing, or cannot be normalized, the "#7C3AED" literal is
        // used. That means a primary is always available for seeding.
        val primary = normalizedThemeHexColor(prefs.getString("custom_primary", "#7C3AED")) ?: "#7C3AED"
        // A primary set in the palette wins. The separate "custom_primary" value is used only when
        // the palette has no primary of its own.
        val seeded = if (palette.color(ThemeColorRole.PRIMARY) == null) {
            // Puts the fallback primary into the palette's PRIMARY role, so the scheme below is
            // seeded from it.
            palette.withColor(ThemeColorRole.PRIMARY, primary)
        } else {
            palette
        }
        // The same function GreywallThemeOverride uses, so a palette looks the same in the full
        // theme and in an override.
        customThemeColorScheme(seeded, dark)
    }.getOrElse {
        // Falls back to the fixed schemes, never to dynamic colour, so the result does not depend
        // on the Android version.
        if (dark) DarkColors else LightColors
    }
}

/**
 * Turns a palette into a full ColorScheme for one brightness. It first builds a base scheme that
 * is the library default with only its primary replaced by the palette's primary. It then fills
 * each of the 48 roles from the palette when that role's string parses, and from the base
 * otherwise. For example, a palette that sets only a primary and a background takes those two from
 * the palette and the other 46 from the base.
 */
fun customThemeColorScheme(palette: CustomThemePalette, dark: Boolean): ColorScheme {
    // simplifiedThemePalette(dark) is applied first. Every role lookup below, including the seed,
    // reads from its result rather than from the palette as passed in.
    val simplified = palette.simplifiedThemePalette(dark)
    // A primary that is missing or does not parse gives a null seed. The base is then the plain
    // library default for that brightness.
    val seed = simplified.color(ThemeColorRole.PRIMARY)?.toThemeColorOrNull()
    // Only the primary of the base is replaced. Its other roles are the library defaults for light
    // or dark, not colours derived from the seed.
    val base = if (dark) {
        // The dark base. Dark-only roles not given by the palette come from this scheme.
        if (seed != null) darkColorScheme(primary = seed) else darkColorScheme()
    } else {
        // The light base, built the same way as the dark one.
        if (seed != null) lightColorScheme(primary = seed) else lightColorScheme()
    }

    // The two branches pass the same 48 roles and differ only in which factory builds the result.
    return if (dark) {
        // Every parameter is given, so no library default from this call survives. A role is
        // either the palette's parsed colour or the base scheme's value.
        darkColorScheme(
            primary = simplified.resolveRole(base, ThemeColorRole.PRIMARY),
            onPrimary = simplified.resolveRole(base, ThemeColorRole.ON_PRIMARY),
            primaryContainer = simplified.resolveRole(base, ThemeColorRole.PRIMARY_CONTAINER),
            onPrimaryContainer = simplified.resolveRole(base, ThemeColorRole.ON_PRIMARY_CONTAINER),
            inversePrimary = simplified.resolveRole(base, ThemeColorRole.INVERSE_PRIMARY),
            secondary = simplified.resolveRole(base, ThemeColorRole.SECONDARY),
            onSecondary = simplified.resolveRole(base, ThemeColorRole.ON_SECONDARY),
            secondaryContainer = simplified.resolveRole(base, ThemeColorRole.SECONDARY_CONTAINER),
            onSecondaryContainer = simplified.resolveRole(base, ThemeColorRole.ON_SECONDARY_CONTAINER),
            tertiary = simplified.resolveRole(base, ThemeColorRole.TERTIARY),
            onTertiary = simplified.resolveRole(base, ThemeColorRole.ON_TERTIARY),
            tertiaryContainer = simplified.resolveRole(base, ThemeColorRole.TERTIARY_CONTAINER),
            onTertiaryContainer = simplified.resolveRole(base, ThemeColorRole.ON_TERTIARY_CONTAINER),
            background = simplified.resolveRole(base, ThemeColorRole.BACKGROUND),
            onBackground = simplified.resolveRole(base, ThemeColorRole.ON_BACKGROUND),
            surface = simplified.resolveRole(base, ThemeColorRole.SURFACE),
            onSurface = simplified.resolveRole(base, ThemeColorRole.ON_SURFACE),
            surfaceVariant = simplified.resolveRole(base, ThemeColorRole.SURFACE_VARIANT),
            onSurfaceVariant = simplified.resolveRole(base, ThemeColorRole.ON_SURFACE_VARIANT),
            surfaceTint = simplified.resolveRole(base, ThemeColorRole.SURFACE_TINT),
            inverseSurface = simplified.resolveRole(base, ThemeColorRole.INVERSE_SURFACE),
            inverseOnSurface = simplified.resolveRole(base, ThemeColorRole.INVERSE_ON_SURFACE),
            error = simplified.resolveRole(base, ThemeColorRole.ERROR),
            onError = simplified.resolveRole(base, ThemeColorRole.ON_ERROR),
            errorContainer = simplified.resolveRole(base, ThemeColorRole.ERROR_CONTAINER),
            onErrorContainer = simplified.resolveRole(base, ThemeColorRole.ON_ERROR_CONTAINER),
            outline = simplified.resolveRole(base, ThemeColorRole.OUTLINE),
            outlineVariant = simplified.resolveRole(base, ThemeColorRole.OUTLINE_VARIANT),
            scrim = simplified.resolveRole(base, ThemeColorRole.SCRIM),
            surfaceBright = simplified.resolveRole(base, ThemeColorRole.SURFACE_BRIGHT),
            surfaceContainer = simplified.resolveRole(base, ThemeColorRole.SURFACE_CONTAINER),
            surfaceContainerHigh = simplified.resolveRole(base, ThemeColorRole.SURFACE_CONTAINER_HIGH),
            surfaceContainerHighest = simplified.resolveRole(base, ThemeColorRole.SURFACE_CONTAINER_HIGHEST),
            surfaceContainerLow = simplified.resolveRole(base, ThemeColorRole.SURFACE_CONTAINER_LOW),
            surfaceContainerLowest = simplified.resolveRole(base, ThemeColorRole.SURFACE_CONTAINER_LOWEST),
            surfaceDim = simplified.resolveRole(base, ThemeColorRole.SURFACE_DIM),
            primaryFixed = simplified.resolveRole(base, ThemeColorRole.PRIMARY_FIXED),
            primaryFixedDim = simplified.resolveRole(base, ThemeColorRole.PRIMARY_FIXED_DIM),
            onPrimaryFixed = simplified.resolveRole(base, ThemeColorRole.ON_PRIMARY_FIXED),
            onPrimaryFixedVariant = simplified.resolveRole(base, ThemeColorRole.ON_PRIMARY_FIXED_VARIANT),
            secondaryFixed = simplified.resolveRole(base, ThemeColorRole.SECONDARY_FIXED),
            secondaryFixedDim = simplified.resolveRole(base, ThemeColorRole.SECONDARY_FIXED_DIM),
            onSecondaryFixed = simplified.resolveRole(base, ThemeColorRole.ON_SECONDARY_FIXED),
            onSecondaryFixedVariant = simplified.resolveRole(base, ThemeColorRole.ON_SECONDARY_FIXED_VARIANT),
            tertiaryFixed = simplified.resolveRole(base, ThemeColorRole.TERTIARY_FIXED),
            tertiaryFixedDim = simplified.resolveRole(base, ThemeColorRole.TERTIARY_FIXED_DIM),
            onTertiaryFixed = simplified.resolveRole(base, ThemeColorRole.ON_TERTIARY_FIXED),
            onTertiaryFixedVariant = simplified.resolveRole(base, ThemeColorRole.ON_TERTIARY_FIXED_VARIANT)
        )
    } else {
        // The light twin of the dark call above, with the same role list in the same order. A role
        // added to one call has to be added to the other.
        lightColorScheme(
            primary = simplified.resolveRole(base, ThemeColorRole.PRIMARY),
            onPrimary = simplified.resolveRole(base, ThemeColorRole.ON_PRIMARY),
            primaryContainer = simplified.resolveRole(base, ThemeColorRole.PRIMARY_CONTAINER),
            onPrimaryContainer = simplified.resolveRole(base, ThemeColorRole.ON_PRIMARY_CONTAINER),
            inversePrimary = simplified.resolveRole(base, ThemeColorRole.INVERSE_PRIMARY),
            secondary = simplified.resolveRole(base, ThemeColorRole.SECONDARY),
            onSecondary = simplified.resolveRole(base, ThemeColorRole.ON_SECONDARY),
            secondaryContainer = simplified.resolveRole(base, ThemeColorRole.SECONDARY_CONTAINER),
            onSecondaryContainer = simplified.resolveRole(base, ThemeColorRole.ON_SECONDARY_CONTAINER),
            tertiary = simplified.resolveRole(base, ThemeColorRole.TERTIARY),
            onTertiary = simplified.resolveRole(base, ThemeColorRole.ON_TERTIARY),
            tertiaryContainer = simplified.resolveRole(base, ThemeColorRole.TERTIARY_CONTAINER),
            onTertiaryContainer = simplified.resolveRole(base, ThemeColorRole.ON_TERTIARY_CONTAINER),
            background = simplified.resolveRole(base, ThemeColorRole.BACKGROUND),
            onBackground = simplified.resolveRole(base, ThemeColorRole.ON_BACKGROUND),
            surface = simplified.resolveRole(base, ThemeColorRole.SURFACE),
            onSurface = simplified.resolveRole(base, ThemeColorRole.ON_SURFACE),
            surfaceVariant = simplified.resolveRole(base, ThemeColorRole.SURFACE_VARIANT),
            onSurfaceVariant = simplified.resolveRole(base, ThemeColorRole.ON_SURFACE_VARIANT),
            surfaceTint = simplified.resolveRole(base, ThemeColorRole.SURFACE_TINT),
            inverseSurface = simplified.resolveRole(base, ThemeColorRole.INVERSE_SURFACE),
            inverseOnSurface = simplified.resolveRole(base, ThemeColorRole.INVERSE_ON_SURFACE),
            error = simplified.resolveRole(base, ThemeColorRole.ERROR),
            onError = simplified.resolveRole(base, ThemeColorRole.ON_ERROR),
            errorContainer = simplified.resolveRole(base, ThemeColorRole.ERROR_CONTAINER),
            onErrorContainer = simplified.resolveRole(base, ThemeColorRole.ON_ERROR_CONTAINER),
            outline = simplified.resolveRole(base, ThemeColorRole.OUTLINE),
            outlineVariant = simplified.resolveRole(base, ThemeColorRole.OUTLINE_VARIANT),
            scrim = simplified.resolveRole(base, ThemeColorRole.SCRIM),
            surfaceBright = simplified.resolveRole(base, ThemeColorRole.SURFACE_BRIGHT),
            surfaceContainer = simplified.resolveRole(base, ThemeColorRole.SURFACE_CONTAINER),
            surfaceContainerHigh = simplified.resolveRole(base, ThemeColorRole.SURFACE_CONTAINER_HIGH),
            surfaceContainerHighest = simplified.resolveRole(base, ThemeColorRole.SURFACE_CONTAINER_HIGHEST),
            surfaceContainerLow = simplified.resolveRole(base, ThemeColorRole.SURFACE_CONTAINER_LOW),
            surfaceContainerLowest = simplified.resolveRole(base, ThemeColorRole.SURFACE_CONTAINER_LOWEST),
            surfaceDim = simplified.resolveRole(base, ThemeColorRole.SURFACE_DIM),
            primaryFixed = simplified.resolveRole(base, ThemeColorRole.PRIMARY_FIXED),
            primaryFixedDim = simplified.resolveRole(base, ThemeColorRole.PRIMARY_FIXED_DIM),
            onPrimaryFixed = simplified.resolveRole(base, ThemeColorRole.ON_PRIMARY_FIXED),
            onPrimaryFixedVariant = simplified.resolveRole(base, ThemeColorRole.ON_PRIMARY_FIXED_VARIANT),
            secondaryFixed = simplified.resolveRole(base, ThemeColorRole.SECONDARY_FIXED),
            secondaryFixedDim = simplified.resolveRole(base, ThemeColorRole.SECONDARY_FIXED_DIM),
            onSecondaryFixed = simplified.resolveRole(base, ThemeColorRole.ON_SECONDARY_FIXED),
            onSecondaryFixedVariant = simplified.resolveRole(base, ThemeColorRole.ON_SECONDARY_FIXED_VARIANT),
            tertiaryFixed = simplified.resolveRole(base, ThemeColorRole.TERTIARY_FIXED),
            tertiaryFixedDim = simplified.resolveRole(base, ThemeColorRole.TERTIARY_FIXED_DIM),
            onTertiaryFixed = simplified.resolveRole(base, ThemeColorRole.ON_TERTIARY_FIXED),
            onTertiaryFixedVariant = simplified.resolveRole(base, ThemeColorRole.ON_TERTIARY_FIXED_VARIANT)
        )
    }
}

/**
 * Palette value first, base second. A string that is present but does not parse also falls back to
 * the base rather than failing.
 */
private fun CustomThemePalette.resolveRole(base: ColorScheme, role: ThemeColorRole): Color =
    color(role)?.toThemeColorOrNull() ?: base.colorForRole(role)

/**
 * android.graphics.Color.parseColor throws on a string it cannot read. runCatching turns that into
 * null, which is how resolveRole and the seed lookup tell that they should fall back.
 */
private fun String.toThemeColorOrNull(): Color? =
    runCatching { Color(android.graphics.Color.parseColor(this)) }.getOrNull()

/**
 * Reads the ColorScheme property for a role. The when has no else branch, so it covers every
 * ThemeColorRole entry, and adding a role to the enum will not compile until it is mapped here.
 * resolveRole uses this for its fallback.
 */
internal fun ColorScheme.colorForRole(role: ThemeColorRole): Color = when (role) {
    ThemeColorRole.PRIMARY -> primary
    ThemeColorRole.ON_PRIMARY -> onPrimary
    ThemeColorRole.PRIMARY_CONTAINER -> primaryContainer
    ThemeColorRole.ON_PRIMARY_CONTAINER -> onPrimaryContainer
    ThemeColorRole.INVERSE_PRIMARY -> inversePrimary
    ThemeColorRole.PRIMARY_FIXED -> primaryFixed
    ThemeColorRole.PRIMARY_FIXED_DIM -> primaryFixedDim
    ThemeColorRole.ON_PRIMARY_FIXED -> onPrimaryFixed
    ThemeColorRole.ON_PRIMARY_FIXED_VARIANT -> onPrimaryFixedVariant
    ThemeColorRole.SECONDARY -> secondary
    ThemeColorRole.ON_SECONDARY -> onSecondary
    ThemeColorRole.SECONDARY_CONTAINER -> secondaryContainer
    ThemeColorRole.ON_SECONDARY_CONTAINER -> onSecondaryContainer
    ThemeColorRole.SECONDARY_FIXED -> secondaryFixed
    ThemeColorRole.SECONDARY_FIXED_DIM -> secondaryFixedDim
    ThemeColorRole.ON_SECONDARY_FIXED -> onSecondaryFixed
    ThemeColorRole.ON_SECONDARY_FIXED_VARIANT -> onSecondaryFixedVariant
    ThemeColorRole.TERTIARY -> tertiary
    ThemeColorRole.ON_TERTIARY -> onTertiary
    ThemeColorRole.TERTIARY_CONTAINER -> tertiaryContainer
    ThemeColorRole.ON_TERTIARY_CONTAINER -> onTertiaryContainer
    ThemeColorRole.TERTIARY_FIXED -> tertiaryFixed
    ThemeColorRole.TERTIARY_FIXED_DIM -> tertiaryFixedDim
    ThemeColorRole.ON_TERTIARY_FIXED -> onTertiaryFixed
    ThemeColorRole.ON_TERTIARY_FIXED_VARIANT -> onTertiaryFixedVariant
    ThemeColorRole.BACKGROUND -> background
    ThemeColorRole.ON_BACKGROUND -> onBackground
    ThemeColorRole.SURFACE -> surface
    ThemeColorRole.ON_SURFACE -> onSurface
    ThemeColorRole.SURFACE_VARIANT -> surfaceVariant
    ThemeColorRole.ON_SURFACE_VARIANT -> onSurfaceVariant
    ThemeColorRole.SURFACE_TINT -> surfaceTint
    ThemeColorRole.INVERSE_SURFACE -> inverseSurface
    ThemeColorRole.INVERSE_ON_SURFACE -> inverseOnSurface
    ThemeColorRole.SURFACE_BRIGHT -> surfaceBright
    ThemeColorRole.SURFACE_CONTAINER -> surfaceContainer
    ThemeColorRole.SURFACE_CONTAINER_HIGH -> surfaceContainerHigh
    ThemeColorRole.SURFACE_CONTAINER_HIGHEST -> surfaceContainerHighest
    ThemeColorRole.SURFACE_CONTAINER_LOW -> surfaceContainerLow
    ThemeColorRole.SURFACE_CONTAINER_LOWEST -> surfaceContainerLowest
    ThemeColorRole.SURFACE_DIM -> surfaceDim
    ThemeColorRole.OUTLINE -> outline
    ThemeColorRole.OUTLINE_VARIANT -> outlineVariant
    ThemeColorRole.SCRIM -> scrim
    ThemeColorRole.ERROR -> error
    ThemeColorRole.ON_ERROR -> onError
    ThemeColorRole.ERROR_CONTAINER -> errorContainer
    ThemeColorRole.ON_ERROR_CONTAINER -> onErrorContainer
}

/**
 * Gives the default Material typography for non-custom themes. For custom themes it replaces the
 * font family of every style and scales every size by the product of a named size step and a free
 * scale factor, both read from preferences.
 */
private fun appTypography(context: Context, custom: Boolean): Typography {
    // The library's default Typography is both the non-custom result and the base that gets
    // scaled.
    val base = Typography()
    // Non-custom themes return the defaults unchanged, keeping the default font family and sizes.
    if (!custom) return base

    // The same settings file as the theme name, read only for custom themes.
    val prefs = context.getSharedPreferences(AvatarSettingsStore.PREFS_NAME, Context.MODE_PRIVATE)
    // Only the three listed names change the family. "System", a missing key or any other value
    // gives FontFamily.Default.
    val family = when (prefs.getString("custom_font", "System")) {
        "Serif" -> FontFamily.Serif
        "Monospace" -> FontFamily.Monospace
        "Cursive" -> FontFamily.Cursive
        else -> FontFamily.Default
    }
    // A named size step. For example, "Large" gives 1.08, and an unknown or missing value gives 1.
    val sizeMultiplier = when (prefs.getString("custom_font_size", "Normal")) {
        "Compact" -> 0.92f
        "Large" -> 1.08f
        "Extra Large" -> 1.18f
        else -> 1f
    }
    // A free-form number stored as a string. Text that does not parse, such as "abc", gives 1, and
    // values outside 0.75..1.5 are clamped, so "2.0" becomes 1.5.
    val fineScale = prefs.getString("custom_font_scale", "1.0")
        ?.toFloatOrNull()
        ?.coerceIn(0.75f, 1.5f)
        ?: 1f

    // The two factors multiply. "Large" with a fine scale of 1.25 gives 1.08 × 1.25 = 1.35, so a
    // 16 sp size becomes 21.6 sp. The extremes are 0.92 × 0.75 = 0.69 and 1.18 × 1.5 = 1.77.
    return scaled(base, family, sizeMultiplier * fineScale)
}

/**
 * Applies the same family and multiplier to all fifteen Material text styles. copy keeps every
 * other field of the typography as it was.
 */
private fun scaled(base: Typography, family: FontFamily, multiplier: Float): Typography = base.copy(
    displayLarge = base.displayLarge.scaled(family, multiplier),
    displayMedium = base.displayMedium.scaled(family, multiplier),
    displaySmall = base.displaySmall.scaled(family, multiplier),
    headlineLarge = base.headlineLarge.scaled(family, multiplier),
    headlineMedium = base.headlineMedium.scaled(family, multiplier),
    headlineSmall = base.headlineSmall.scaled(family, multiplier),
    titleLarge = base.titleLarge.scaled(family, multiplier),
    titleMedium = base.titleMedium.scaled(family, multiplier),
    titleSmall = base.titleSmall.scaled(family, multiplier),
    bodyLarge = base.bodyLarge.scaled(family, multiplier),
    bodyMedium = base.bodyMedium.scaled(family, multiplier),
    bodySmall = base.bodySmall.scaled(family, multiplier),
    labelLarge = base.labelLarge.scaled(family, multiplier),
    labelMedium = base.labelMedium.scaled(family, multiplier),
    labelSmall = base.labelSmall.scaled(family, multiplier)
)

/**
 * Only the family, size and line height change. Weight, letter spacing and the other fields come
 * through from the original style unchanged.
 */
private fun TextStyle.scaled(family: FontFamily, multiplier: Float): TextStyle = copy(
    fontFamily = family,
    fontSize = fontSize.scaled(multiplier),
    lineHeight = lineHeight.scaled(multiplier)
)

/**
 * Compose rejects arithmetic on TextUnit.Unspecified. An unset size or line height is therefore
 * returned as is, and only concrete values are multiplied.
 */
private fun TextUnit.scaled(multiplier: Float): TextUnit =
    if (this == TextUnit.Unspecified) this else this * multiplier
