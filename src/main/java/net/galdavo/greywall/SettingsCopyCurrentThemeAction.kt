/*
 * Copies the colours of the active scheme into the Custom theme and makes Custom the selected
 * theme. SettingsCopyCurrentThemeAction captures the scheme, the controller, the callback and the
 * screen's state holders, so it can be passed on as a no-argument action. Calling it hands all of
 * them to copyCurrentThemeToCustom. That function builds the palette, stores it through the
 * controller, mirrors the result into the MutableState values and calls onThemeChanged last.
 */
package net.galdavo.greywall

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.toArgb
import net.galdavo.greywall.data.CustomThemePalette
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.ThemeColorRole
import net.galdavo.greywall.ui.colorForRole

/**
 * Holds the state objects, not their values, so the font, size, scale and CRT values that get
 * saved are the ones current when the action runs. activeColorScheme, by contrast, is fixed when
 * the action is built.
 */
internal class SettingsCopyCurrentThemeAction(
    private val activeColorScheme: ColorScheme,
    private val controller: GreywallController,
    private val onThemeChanged: () -> Unit,
    private val selectedThemeFamily: MutableState<String>,
    private val customCrtEffects: MutableState<Boolean>,
    private val customCrtMovingScanline: MutableState<Boolean>,
    private val customCrtMovingScanlineSpeed: MutableState<Float>,
    private val customCrtMovingScanlineAlpha: MutableState<Float>,
    private val customFont: MutableState<String>,
    private val customFontSize: MutableState<String>,
    private val customFontScale: MutableState<String>,
    private val customPalette: MutableState<CustomThemePalette>,
    private val selectedThemeDark: MutableState<Boolean>,
    private val selectedTheme: MutableState<String>,
) : () -> Unit {
    override fun invoke() = copyCurrentThemeToCustom(
        activeColorScheme,
        controller,
        onThemeChanged,
        selectedThemeFamily,
        customCrtEffects,
        customCrtMovingScanline,
        customCrtMovingScanlineSpeed,
        customCrtMovingScanlineAlpha,
        customFont,
        customFontSize,
        customFontScale,
        customPalette,
        selectedThemeDark,
        selectedTheme,
    )
}

/**
 * Makes the Custom theme a copy of the theme in use: every colour role of the active scheme goes
 * into the Custom palette, which is stored with the current font, size, scale and CRT settings,
 * and Custom (light or dark, as now) becomes the selected theme.
 */
internal fun copyCurrentThemeToCustom(
    activeColorScheme: ColorScheme,
    controller: GreywallController,
    onThemeChanged: () -> Unit,
    selectedThemeFamily: MutableState<String>,
    customCrtEffects: MutableState<Boolean>,
    customCrtMovingScanline: MutableState<Boolean>,
    customCrtMovingScanlineSpeed: MutableState<Float>,
    customCrtMovingScanlineAlpha: MutableState<Float>,
    customFont: MutableState<String>,
    customFontSize: MutableState<String>,
    customFontScale: MutableState<String>,
    customPalette: MutableState<CustomThemePalette>,
    selectedThemeDark: MutableState<Boolean>,
    selectedTheme: MutableState<String>,
) {
    // Starts from a default palette and sets one hex entry per role. Masking with 0xFFFFFF drops
    // the alpha byte, so 0x80FF0000 becomes "#FF0000", and %06X zero-pads, so 0xFF0000FF gives
    // "#0000FF".
    val palette = ThemeColorRole.values().fold(CustomThemePalette()) { copied, role ->
        copied.withColor(role, String.format("#%06X", activeColorScheme.colorForRole(role).toArgb() and 0xFFFFFF))
    }
    // The palette is stored before the selection changes, so Custom already holds the copied
    // colours when it becomes the selected theme.
    controller.setCustomTheme(
        palette,
        customFont.value,
        customFontSize.value,
        customFontScale.value,
        customCrtEffects.value,
        customCrtMovingScanline.value,
        customCrtMovingScanlineSpeed.value,
        customCrtMovingScanlineAlpha.value,
    )
    // Keeps the current light or dark choice; only the family switches to Custom.
    val theme = controller.themeNameFor("Custom", selectedThemeDark.value)
    controller.setSelectedTheme(theme)
    // Local state is updated after the controller calls, so the screen shows what was just saved.
    customPalette.value = palette
    selectedThemeFamily.value = "Custom"
    selectedTheme.value = theme
    // Runs last, after every state value above is set.
    onThemeChanged()
}
