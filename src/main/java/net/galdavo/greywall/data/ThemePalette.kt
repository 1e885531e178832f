/*
 * Builds and edits a custom colour theme. A small set of user-facing controls (background, panels,
 * text, accent, bubbles, alerts) is expanded into a full map of colour roles, and that map is
 * saved to and loaded from JSON. Reading a control goes through semanticThemeColor. It takes the
 * palette's stored colour for the control's anchor role, else derives bubble text and link colours
 * from the bubble's luminance, else uses a built-in light or dark default. Each edit resolves all
 * controls first, then rebuilds the whole palette with themePaletteFromControls, which holds only
 * uppercase #RRGGBB values.
 */
package net.galdavo.greywall.data

import java.util.Locale
import kotlin.math.pow

import org.json.JSONObject

/**
 * Every role is recomputed from the resolved controls, so role colours that are not set by a
 * control are replaced. A palette loaded with hand-edited derived roles therefore comes back
 * consistent with its controls.
 */
fun CustomThemePalette.simplifiedThemePalette(dark: Boolean): CustomThemePalette {
    return themePaletteFromControls(
        ThemeColorControl.values().associateWith { semanticThemeColor(it, dark) },
        dark,
    )
}

/**
 * Lookup order is the stored anchor role, then a colour derived from the resolved bubble (for the
 * four bubble text and link controls only), then the default. Unset text and link controls never
 * use their table defaults: on an empty light palette, outgoing text resolves to
 * readableTextOn("#E9D5FF") = "#111111", not "#2E1065".
 */
fun CustomThemePalette.semanticThemeColor(control: ThemeColorControl, dark: Boolean): String {
    return color(control.anchorRole) ?: when (control) {
        // The recursion goes one level deep, because a bubble control resolves through its stored
        // colour or the else branch and never back here.
        ThemeColorControl.OUTGOING_TEXT -> readableTextOn(semanticThemeColor(ThemeColorControl.OUTGOING_BUBBLE, dark))
        ThemeColorControl.INCOMING_TEXT -> readableTextOn(semanticThemeColor(ThemeColorControl.INCOMING_BUBBLE, dark))
        ThemeColorControl.OUTGOING_LINK -> readableLinkOn(semanticThemeColor(ThemeColorControl.OUTGOING_BUBBLE, dark))
        ThemeColorControl.INCOMING_LINK -> readableLinkOn(semanticThemeColor(ThemeColorControl.INCOMING_BUBBLE, dark))
        else -> defaultThemeControlColor(control, dark)
    }
}

fun CustomThemePalette.withThemeControl(
    control: ThemeColorControl,
    value: String,
    dark: Boolean,
): CustomThemePalette {
    // Input that is not a six-digit hex colour leaves the palette unchanged rather than falling
    // back to a default.
    val newColor = normalizedThemeHexColor(value) ?: return this
    // Resolved and auto values are captured before anything changes. After a rebuild every role is
    // stored explicitly, so equality with the auto value is the only sign that a text or link
    // colour still follows its bubble. A hand-picked colour that happens to equal the auto value
    // is treated as following too.
    val oldOutgoingText = semanticThemeColor(ThemeColorControl.OUTGOING_TEXT, dark)
    val oldIncomingText = semanticThemeColor(ThemeColorControl.INCOMING_TEXT, dark)
    val oldOutgoingLink = semanticThemeColor(ThemeColorControl.OUTGOING_LINK, dark)
    val oldIncomingLink = semanticThemeColor(ThemeColorControl.INCOMING_LINK, dark)
    val oldOutgoingAutoText = readableTextOn(semanticThemeColor(ThemeColorControl.OUTGOING_BUBBLE, dark))
    val oldIncomingAutoText = readableTextOn(semanticThemeColor(ThemeColorControl.INCOMING_BUBBLE, dark))
    val oldOutgoingAutoLink = readableLinkOn(semanticThemeColor(ThemeColorControl.OUTGOING_BUBBLE, dark))
    val oldIncomingAutoLink = readableLinkOn(semanticThemeColor(ThemeColorControl.INCOMING_BUBBLE, dark))
    // Text and link colours that still follow their bubble are recomputed for the new bubble colour.
    val controlColors = ThemeColorControl.values().associateWith { key ->
        when {
            // The edited control always wins, even a text or link control, which then stops
            // following its bubble unless the chosen colour equals the auto value.
            key == control -> newColor
            // Example on an empty light palette: outgoing text resolves to the auto "#111111".
            // Setting the bubble to "#000000" (luminance 0) turns the text into "#FFFFFF", and the
            // link likewise moves from "#003A6B" to "#BFE6FF".
            control == ThemeColorControl.OUTGOING_BUBBLE && key == ThemeColorControl.OUTGOING_TEXT && oldOutgoingText == oldOutgoingAutoText -> {
                readableTextOn(newColor)
            }
            control == ThemeColorControl.OUTGOING_BUBBLE && key == ThemeColorControl.OUTGOING_LINK && oldOutgoingLink == oldOutgoingAutoLink -> {
                readableLinkOn(newColor)
            }
            control == ThemeColorControl.INCOMING_BUBBLE && key == ThemeColorControl.INCOMING_TEXT && oldIncomingText == oldIncomingAutoText -> {
                readableTextOn(newColor)
            }
            control == ThemeColorControl.INCOMING_BUBBLE && key == ThemeColorControl.INCOMING_LINK && oldIncomingLink == oldIncomingAutoLink -> {
                readableLinkOn(newColor)
            }
            else -> semanticThemeColor(key, dark)
        }
    }
    // Rebuilding from controls recomputes every derived role, not only the edited control's
    // anchor.
    return themePaletteFromControls(controlColors, dark)
}

/**
 * Resetting goes through withThemeControl, so a reset bubble also carries along any text or link
 * still following it. Resetting a text or link control stores its table default, e.g. "#2E1065"
 * for light outgoing text, which differs from the auto value it had while unset.
 */
fun CustomThemePalette.withDefaultThemeControl(control: ThemeColorControl, dark: Boolean): CustomThemePalette {
    return withThemeControl(control, defaultThemeControlColor(control, dark), dark)
}

/**
 * Both when expressions are exhaustive over ThemeColorControl, so a new control will not compile
 * until both tables give it a colour. Values are already in normalized uppercase form.
 */
fun defaultThemeControlColor(control: ThemeColorControl, dark: Boolean): String {
    return if (dark) {
        when (control) {
            ThemeColorControl.APP_BACKGROUND -> "#12071F"
            ThemeColorControl.PANELS -> "#1D102A"
            ThemeColorControl.MAIN_TEXT -> "#F7F1FF"
            ThemeColorControl.SECONDARY_TEXT -> "#D3C5E8"
            ThemeColorControl.ACCENT -> "#D8B4FE"
            ThemeColorControl.SELECTED_ITEMS -> "#3E245C"
            ThemeColorControl.OUTGOING_BUBBLE -> "#581C87"
            ThemeColorControl.OUTGOING_TEXT -> "#F7F1FF"
            ThemeColorControl.OUTGOING_LINK -> "#E9D5FF"
            ThemeColorControl.INCOMING_BUBBLE -> "#332145"
            ThemeColorControl.INCOMING_TEXT -> "#F7F1FF"
            ThemeColorControl.INCOMING_LINK -> "#D8B4FE"
            ThemeColorControl.ALERTS -> "#FFB4AB"
        }
    } else {
        when (control) {
            ThemeColorControl.APP_BACKGROUND -> "#FFF7FF"
            ThemeColorControl.PANELS -> "#FFFFFF"
            ThemeColorControl.MAIN_TEXT -> "#1D1B20"
            ThemeColorControl.SECONDARY_TEXT -> "#625B71"
            ThemeColorControl.ACCENT -> "#6D28D9"
            ThemeColorControl.SELECTED_ITEMS -> "#E9D5FF"
            ThemeColorControl.OUTGOING_BUBBLE -> "#E9D5FF"
            ThemeColorControl.OUTGOING_TEXT -> "#2E1065"
            ThemeColorControl.OUTGOING_LINK -> "#4C1D95"
            ThemeColorControl.INCOMING_BUBBLE -> "#EADCF8"
            ThemeColorControl.INCOMING_TEXT -> "#2D1A3D"
            ThemeColorControl.INCOMING_LINK -> "#5B21B6"
            ThemeColorControl.ALERTS -> "#B3261E"
        }
    }
}

/**
 * A missing or malformed entry falls back to the default for the given mode, so the rebuilt
 * palette has every control set.
 */
private fun controlColor(
    controls: Map<ThemeColorControl, String>,
    dark: Boolean,
    control: ThemeColorControl,
): String {
    return normalizedThemeHexColor(controls[control]) ?: defaultThemeControlColor(control, dark)
}

/**
 * Each role is either a control colour, a readable text colour for a background role, or an sRGB
 * blend whose weight is the second colour's share. Container blends lean toward the background in
 * light mode (0.78 to 0.82) and stay nearer the first colour in dark mode (0.30 to 0.38).
 */
private fun themePaletteFromControls(
    controls: Map<ThemeColorControl, String>,
    dark: Boolean,
): CustomThemePalette {
    val background = controlColor(controls, dark, ThemeColorControl.APP_BACKGROUND)
    val panels = controlColor(controls, dark, ThemeColorControl.PANELS)
    val mainText = controlColor(controls, dark, ThemeColorControl.MAIN_TEXT)
    val secondaryText = controlColor(controls, dark, ThemeColorControl.SECONDARY_TEXT)
    val accent = controlColor(controls, dark, ThemeColorControl.ACCENT)
    val selected = controlColor(controls, dark, ThemeColorControl.SELECTED_ITEMS)
    val outgoing = controlColor(controls, dark, ThemeColorControl.OUTGOING_BUBBLE)
    val outgoingText = controlColor(controls, dark, ThemeColorControl.OUTGOING_TEXT)
    val outgoingLink = controlColor(controls, dark, ThemeColorControl.OUTGOING_LINK)
    val incoming = controlColor(controls, dark, ThemeColorControl.INCOMING_BUBBLE)
    val incomingText = controlColor(controls, dark, ThemeColorControl.INCOMING_TEXT)
    val incomingLink = controlColor(controls, dark, ThemeColorControl.INCOMING_LINK)
    val alerts = controlColor(controls, dark, ThemeColorControl.ALERTS)
    // Worked example with light defaults: SURFACE_CONTAINER = blend("#FFF7FF", "#FFFFFF", 0.60)
    // gives green 247*0.4 + 255*0.6 = 251.8, truncated to 251, so "#FFFBFF". Each ON_ role repeats
    // its container's expression inline, so a change to a blend must be made in every copy.
    val derivedColors = mapOf(
        ThemeColorRole.PRIMARY to accent,
        ThemeColorRole.ON_PRIMARY to readableTextOn(accent),
        ThemeColorRole.PRIMARY_CONTAINER to selected,
        ThemeColorRole.ON_PRIMARY_CONTAINER to readableTextOn(selected),
        ThemeColorRole.INVERSE_PRIMARY to blendColors(accent, background, if (dark) 0.30f else 0.82f),
        ThemeColorRole.PRIMARY_FIXED to outgoing,
        ThemeColorRole.PRIMARY_FIXED_DIM to blendColors(outgoing, accent, 0.18f),
        ThemeColorRole.ON_PRIMARY_FIXED to outgoingText,
        ThemeColorRole.ON_PRIMARY_FIXED_VARIANT to outgoingLink,
        ThemeColorRole.SECONDARY to blendColors(accent, secondaryText, 0.35f),
        ThemeColorRole.ON_SECONDARY to readableTextOn(blendColors(accent, secondaryText, 0.35f)),
        ThemeColorRole.SECONDARY_CONTAINER to selected,
        ThemeColorRole.ON_SECONDARY_CONTAINER to readableTextOn(selected),
        ThemeColorRole.SECONDARY_FIXED to incoming,
        ThemeColorRole.SECONDARY_FIXED_DIM to blendColors(incoming, blendColors(accent, secondaryText, 0.35f), 0.18f),
        ThemeColorRole.ON_SECONDARY_FIXED to incomingText,
        ThemeColorRole.ON_SECONDARY_FIXED_VARIANT to incomingLink,
        ThemeColorRole.TERTIARY to blendColors(accent, panels, 0.45f),
        ThemeColorRole.ON_TERTIARY to readableTextOn(blendColors(accent, panels, 0.45f)),
        ThemeColorRole.TERTIARY_CONTAINER to blendColors(blendColors(accent, panels, 0.45f), background, if (dark) 0.35f else 0.78f),
        ThemeColorRole.ON_TERTIARY_CONTAINER to readableTextOn(blendColors(blendColors(accent, panels, 0.45f), background, if (dark) 0.35f else 0.78f)),
        ThemeColorRole.TERTIARY_FIXED to blendColors(blendColors(accent, panels, 0.45f), background, if (dark) 0.35f else 0.78f),
        ThemeColorRole.TERTIARY_FIXED_DIM to blendColors(blendColors(blendColors(accent, panels, 0.45f), background, if (dark) 0.35f else 0.78f), blendColors(accent, panels, 0.45f), 0.18f),
        ThemeColorRole.ON_TERTIARY_FIXED to readableTextOn(blendColors(blendColors(accent, panels, 0.45f), background, if (dark) 0.35f else 0.78f)),
        ThemeColorRole.ON_TERTIARY_FIXED_VARIANT to secondaryText,
        ThemeColorRole.BACKGROUND to background,
        ThemeColorRole.ON_BACKGROUND to mainText,
        ThemeColorRole.SURFACE to panels,
        ThemeColorRole.ON_SURFACE to mainText,
        ThemeColorRole.SURFACE_VARIANT to incoming,
        ThemeColorRole.ON_SURFACE_VARIANT to secondaryText,
        ThemeColorRole.SURFACE_TINT to accent,
        ThemeColorRole.INVERSE_SURFACE to mainText,
        ThemeColorRole.INVERSE_ON_SURFACE to background,
        ThemeColorRole.SURFACE_BRIGHT to if (dark) blendColors(panels, mainText, 0.10f) else panels,
        ThemeColorRole.SURFACE_CONTAINER to blendColors(background, panels, 0.60f),
        ThemeColorRole.SURFACE_CONTAINER_HIGH to blendColors(background, panels, 0.78f),
        ThemeColorRole.SURFACE_CONTAINER_HIGHEST to blendColors(background, panels, 0.90f),
        ThemeColorRole.SURFACE_CONTAINER_LOW to blendColors(background, panels, 0.36f),
        ThemeColorRole.SURFACE_CONTAINER_LOWEST to blendColors(background, panels, 0.16f),
        ThemeColorRole.SURFACE_DIM to if (dark) background else blendColors(background, mainText, 0.06f),
        ThemeColorRole.OUTLINE to blendColors(secondaryText, panels, if (dark) 0.28f else 0.42f),
        ThemeColorRole.OUTLINE_VARIANT to blendColors(blendColors(secondaryText, panels, if (dark) 0.28f else 0.42f), panels, 0.48f),
        ThemeColorRole.SCRIM to "#000000",
        ThemeColorRole.ERROR to alerts,
        ThemeColorRole.ON_ERROR to readableTextOn(alerts),
        ThemeColorRole.ERROR_CONTAINER to blendColors(alerts, background, if (dark) 0.38f else 0.82f),
        ThemeColorRole.ON_ERROR_CONTAINER to readableTextOn(blendColors(alerts, background, if (dark) 0.38f else 0.82f)),
    )
    // Only the roles listed in the map are set, so a ThemeColorRole absent from it has no colour
    // in rebuilt palettes.
    return CustomThemePalette(derivedColors)
}

/**
 * Roles with no colour are omitted rather than written as null. Values are keyed by each role's
 * key, so renaming a key leaves earlier saved values for that role unread by
 * decodeCustomThemePalette.
 */
fun encodeCustomThemePalette(palette: CustomThemePalette): String {
    val json = JSONObject()
    ThemeColorRole.values().forEach { role ->
        palette.color(role)?.let { color -> json.put(role.key, color) }
    }
    return json.toString()
}

/**
 * Null, blank or unparsable input gives an empty palette rather than an error. Within a valid
 * object, roles whose value is absent or is not a six-digit hex colour are skipped, so one bad
 * entry does not discard the rest.
 */
fun decodeCustomThemePalette(raw: String?): CustomThemePalette {
    if (raw.isNullOrBlank()) return CustomThemePalette()
    return runCatching {
        val json = JSONObject(raw)
        val colors = mutableMapOf<ThemeColorRole, String>()
        ThemeColorRole.values().forEach { role ->
            normalizedThemeHexColor(json.optString(role.key))?.let { color -> colors[role] = color }
        }
        CustomThemePalette(colors)
    }.getOrDefault(CustomThemePalette())
}

/**
 * Accepts six hex digits with or without a leading "#", after trimming, and uppercases them: "
 * a1b2c3 " becomes "#A1B2C3". Three- or eight-digit forms, "##123456" and null all give null.
 */
fun normalizedThemeHexColor(value: String?): String? {
    val raw = value.orEmpty().trim()
    val withHash = if (raw.startsWith("#")) raw else "#$raw"
    return withHash.takeIf { Regex("^#[0-9a-fA-F]{6}$").matches(it) }?.uppercase(Locale.US)
}

/**
 * Each channel holds 0 to 255, parsed from two hex digits.
 */
private data class ThemeRgb(val red: Int, val green: Int, val blue: Int)

/**
 * Mixes per channel in sRGB, not linear light. secondWeight is the second colour's share, clamped
 * to 0..1, and results are truncated toward zero. If either input is not a valid colour, the first
 * input is returned unchanged.
 */
private fun blendColors(firstHex: String, secondHex: String, secondWeight: Float): String {
    val first = rgbFromHex(firstHex) ?: return firstHex
    val second = rgbFromHex(secondHex) ?: return firstHex
    val weight = secondWeight.coerceIn(0f, 1f)
    val red = (first.red * (1f - weight) + second.red * weight).toInt().coerceIn(0, 255)
    val green = (first.green * (1f - weight) + second.green * weight).toInt().coerceIn(0, 255)
    val blue = (first.blue * (1f - weight) + second.blue * weight).toInt().coerceIn(0, 255)
    return String.format(Locale.US, "#%02X%02X%02X", red, green, blue)
}

/**
 * Computes relative luminance with the sRGB transfer curve from linearColor and switches to
 * near-black text above 0.48. Example: mid grey "#808080" has luminance about 0.22, so it gets
 * white text; invalid input also gets white.
 */
private fun readableTextOn(hex: String?): String {
    val rgb = rgbFromHex(hex) ?: return "#FFFFFF"
    val luminance = 0.2126 * linearColor(rgb.red / 255.0) + 0.7152 * linearColor(rgb.green / 255.0) + 0.0722 * linearColor(rgb.blue / 255.0)
    return if (luminance > 0.48) "#111111" else "#FFFFFF"
}

/**
 * Uses the same luminance and 0.48 cutoff as readableTextOn, so a bubble's text and link flip
 * between dark and light together. The follow check in withThemeControl compares against these
 * outputs.
 */
private fun readableLinkOn(hex: String?): String {
    val rgb = rgbFromHex(hex) ?: return "#FFFFFF"
    val luminance = 0.2126 * linearColor(rgb.red / 255.0) + 0.7152 * linearColor(rgb.green / 255.0) + 0.0722 * linearColor(rgb.blue / 255.0)
    return if (luminance > 0.48) "#003A6B" else "#BFE6FF"
}

/**
 * Converts one sRGB channel in 0..1 to linear light; below the 0.03928 knee it uses the straight
 * segment near black.
 */
private fun linearColor(value: Double): Double {
    return if (value <= 0.03928) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
}

/**
 * Parsing happens only after normalization, so each substring is two hex digits; any failure
 * yields null instead of throwing.
 */
private fun rgbFromHex(value: String?): ThemeRgb? {
    val normalized = normalizedThemeHexColor(value) ?: return null
    return runCatching {
        ThemeRgb(
            red = normalized.substring(1, 3).toInt(16),
            green = normalized.substring(3, 5).toInt(16),
            blue = normalized.substring(5, 7).toInt(16),
        )
    }.getOrNull()
}
