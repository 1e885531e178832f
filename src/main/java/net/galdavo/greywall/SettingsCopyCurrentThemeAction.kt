package net.galdavo.greywall

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import net.galdavo.greywall.data.CustomThemePalette
import net.galdavo.greywall.data.GreywallController

/**
 * Captures the current theme state so copying it into the custom theme can run later as a
 * no-argument action.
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
) : kotlin.jvm.functions.Function0<Unit> {
    /**
     * Passes the captured values through in the same order on every call.
     */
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
