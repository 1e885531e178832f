package net.galdavo.greywall.data

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.util.UUID
import net.galdavo.greywall.core.policy.PhoneNumberNormalizer
import net.galdavo.greywall.core.storage.CustomThemeProfile
import net.galdavo.greywall.core.storage.GreywallStore

class GreywallController(
    private val appContext: Context,
    private val store: GreywallStore,
    private val appSettings: SharedPreferences,
) {
    fun detectedPhoneNumbers(): List<String> {
        val defaultRegion = defaultRegion()
        val telephonyManager = appContext.getSystemService(TelephonyManager::class.java)
        val numbers = mutableListOf<String>()

        if (appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            val subscriptionManager = appContext.getSystemService(SubscriptionManager::class.java)
            // The subscription list and each number read may throw on some devices even with
            // permission, so any failure just yields no numbers from this source.
            numbers += runCatching {
                subscriptionManager.activeSubscriptionInfoList ?: emptyList()
            }.getOrDefault(emptyList()).mapNotNull { info ->
                runCatching { info.number }.getOrNull()
            }.filter { rawNumber ->
                rawNumber.isNotBlank()
            }.map { rawNumber ->
                PhoneNumberNormalizer.normalize(rawNumber, defaultRegion)
            }
        }

        // READ_PHONE_NUMBERS alone can permit line1Number from API O, so this is checked apart
        // from the READ_PHONE_STATE branch above.
        if (canReadLine1Number()) {
            runCatching { telephonyManager.line1Number }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { numbers += PhoneNumberNormalizer.normalize(it, defaultRegion) }
        }
        // The subscription number and the line number often match after normalizing, so duplicates
        // are dropped while first-seen order is kept.
        return numbers.distinct()
    }

    fun simPhoneNumbers(): List<UiSimPhoneNumber> {
        val defaultRegion = defaultRegion()
        val telephonyManager = appContext.getSystemService(TelephonyManager::class.java)
        val line1Number =
            if (canReadLine1Number()) {
                normalizedLine1Number(telephonyManager, defaultRegion)
            } else {
                null
            }
        val subscriptions = activeSimSubscriptions()
        if (subscriptions.isEmpty()) {
            // With no readable subscriptions, the single device line number is still shown under a
            // generic label; with neither, the list is empty.
            return line1Number?.let { listOf(UiSimPhoneNumber(label = "SIM", number = it)) }
                ?: emptyList()
        }

        // Labels and numbers follow the sorted order from activeSimSubscriptions, so index is the
        // position after sorting, not the raw list position.
        return subscriptions.mapIndexed { index, info ->
            val subscriptionNumber = normalizedSubscriptionNumber(info, defaultRegion)
            val line1 =
                if (canReadLine1Number() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    runCatching { telephonyManager.createForSubscriptionId(info.subscriptionId) }
                        .getOrNull()
                        ?.let { normalizedLine1Number(it, defaultRegion) }
                } else {
                    null
                }
            UiSimPhoneNumber(
                label = simPhoneNumberLabel(info, index),
                // The device-wide line number is only attributed to a SIM when there is exactly one.
                number = subscriptionNumber ?: line1 ?: line1Number.takeIf { subscriptions.size == 1 },
            )
        }
    }

    private fun localPhoneNumbers(defaultRegion: String): Set<String> {
        // Numbers from detectedPhoneNumbers are normalized again with the given region, and any
        // that come out blank are dropped.
        return detectedPhoneNumbers()
            .map { PhoneNumberNormalizer.normalize(it, defaultRegion) }
            .filter { it.isNotBlank() }
            .toSet()
    }

    private fun activeSimSubscriptions(): List<SubscriptionInfo> {
        if (appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return emptyList()
        }
        val subscriptionManager = appContext.getSystemService(SubscriptionManager::class.java)
        val infos =
            runCatching {
                subscriptionManager.activeSubscriptionInfoList ?: emptyList()
            }.getOrDefault(emptyList())
        return infos.sortedWith(
            compareBy<SubscriptionInfo> { it.simSlotIndex.takeIf { slot -> slot >= 0 } ?: Int.MAX_VALUE }.thenBy { it.subscriptionId },
        )
    }

    private fun simPhoneNumberLabel(
        info: SubscriptionInfo,
        index: Int,
    ): String {
        val slotIndex = info.simSlotIndex.takeIf { it >= 0 }
        // A valid slot gives a 1-based label (slot 0 -> "SIM 1"); without one, the sorted position
        // is used, so two SIMs can end up with the same label.
        return "SIM ${slotIndex?.plus(1) ?: index + 1}"
    }

    private fun normalizedSubscriptionNumber(
        info: SubscriptionInfo,
        defaultRegion: String,
    ): String? {
        return normalizedPhoneNumberOrNull(runCatching { info.number }.getOrNull(), defaultRegion)
    }

    private fun normalizedLine1Number(
        telephonyManager: TelephonyManager?,
        defaultRegion: String,
    ): String? {
        return normalizedPhoneNumberOrNull(runCatching { telephonyManager?.line1Number }.getOrNull(), defaultRegion)
    }

    private fun normalizedPhoneNumberOrNull(
        raw: String?,
        defaultRegion: String,
    ): String? {
        // Null, empty or blank input gives null, and so does a result that normalizes to blank, so
        // callers never get an empty string.
        if (raw.isNullOrBlank()) return null
        val normalized = PhoneNumberNormalizer.normalize(raw, defaultRegion)
        return normalized.takeIf { it.isNotBlank() }
    }

    private fun canReadLine1Number(): Boolean {
        val readPhoneState =
            appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
        // READ_PHONE_NUMBERS exists only from API O; below it, READ_PHONE_STATE is the only grant
        // that counts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return readPhoneState
        }
        return readPhoneState ||
            appContext.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun builtInThemes(): List<String> {
        return listOf(
            "System",
            "Greywall Light",
            "Greywall Dark",
            "Ocean Light",
            "Ocean Dark",
            "Forest Light",
            "Forest Dark",
            "Orange Light",
            "Orange Dark",
            "Teal Light",
            "Teal Dark",
            "Midnight Light",
            "Midnight Dark",
            "Ember Light",
            "Ember Dark",
            "Slate Light",
            "Slate Dark",
            "Rose Light",
            "Rose Dark",
            "Green CRT",
            "Orange CRT",
            "High Contrast Light",
            "High Contrast Dark",
            "Custom Light",
            "Custom Dark",
        )
    }

    fun themeFamilies(): List<String> {
        return listOf(
            "System",
            "Greywall",
            "Ocean",
            "Forest",
            "Orange",
            "Teal",
            "Midnight",
            "Ember",
            "Slate",
            "Rose",
            "High Contrast",
            "Green CRT",
            "Orange CRT",
            "Custom",
        )
    }

    /**
     * CRT themes are matched exactly before the prefix checks; otherwise "Orange CRT" would fall
     * into the "Orange" family. Unknown names map to "System".
     */
    fun themeFamily(theme: String = selectedTheme()): String {
        return when {
            theme == "System" -> "System"
            theme == "Green CRT" -> "Green CRT"
            theme == "Orange CRT" -> "Orange CRT"
            theme.startsWith("Greywall") -> "Greywall"
            theme.startsWith("Ocean") -> "Ocean"
            theme.startsWith("Forest") -> "Forest"
            theme.startsWith("Orange") -> "Orange"
            theme.startsWith("Teal") -> "Teal"
            theme.startsWith("Midnight") -> "Midnight"
            theme.startsWith("Ember") -> "Ember"
            theme.startsWith("Slate") -> "Slate"
            theme.startsWith("Rose") -> "Rose"
            theme.startsWith("High Contrast") -> "High Contrast"
            theme.startsWith("Custom") -> "Custom"
            else -> "System"
        }
    }

    fun themeUsesDark(theme: String = selectedTheme()): Boolean {
        // CRT themes have no Dark suffix but always count as dark.
        return theme.endsWith("Dark") || isCrtTheme(theme)
    }

    fun themeNameFor(
        family: String,
        dark: Boolean,
    ): String {
        return when (family) {
            "System" -> "System"
            "Green CRT", "Orange CRT" -> family
            else -> "$family ${if (dark) "Dark" else "Light"}"
        }
    }

    fun selectedTheme(): String {
        // A stored legacy name is rewritten on read, so later reads find the migrated value
        // directly.
        val rawTheme = appSettings.getString("theme", "System") ?: "System"
        val migrated = migrateThemeName(rawTheme)
        if (migrated != rawTheme) {
            appSettings.edit().putString("theme", migrated).apply()
        }
        return migrated
    }

    fun setSelectedTheme(theme: String) {
        val migrated = migrateThemeName(theme)
        // Names are migrated before the check, so legacy names are accepted; anything not in
        // builtInThemes() throws IllegalArgumentException.
        require(builtInThemes().contains(migrated)) { "Unknown theme" }
        appSettings.edit().putString("theme", migrated).apply()
    }

    fun customThemePrimary(): String {
        return customThemePalette().color(ThemeColorRole.PRIMARY) ?: legacyCustomPrimary()
    }

    fun customThemePalette(): CustomThemePalette {
        val stored = decodeCustomThemePalette(appSettings.getString("custom_palette", null))
        val legacyPrimary = legacyCustomPrimary()
        // Palettes stored without a primary color take it from the older single-primary setting,
        // so the result always has PRIMARY set.
        return if (stored.color(ThemeColorRole.PRIMARY) == null) {
            stored.withColor(ThemeColorRole.PRIMARY, legacyPrimary)
        } else {
            stored
        }
    }

    fun customThemeFont(): String {
        return appSettings.getString("custom_font", "System") ?: "System"
    }

    fun customThemeFontSize(): String {
        return appSettings.getString("custom_font_size", "Normal") ?: "Normal"
    }

    fun customThemeFontScale(): String {
        return appSettings.getString("custom_font_scale", "1.0") ?: "1.0"
    }

    fun customThemeCrtEffects(): Boolean {
        return appSettings.getBoolean("custom_crt_effects", false)
    }

    fun customThemeCrtMovingScanline(): Boolean {
        return appSettings.getBoolean("custom_crt_moving_scanline", false)
    }

    fun customThemeCrtMovingScanlineSpeed(): Float {
        // Values stored out of range are clamped on read as well as on write, so a bad stored
        // value can never leave 0.25..3.0.
        return appSettings.getFloat("custom_crt_moving_scanline_speed", 1f).coerceIn(0.25f, 3.0f)
    }

    fun customThemeCrtMovingScanlineAlpha(): Float {
        return appSettings.getFloat("custom_crt_moving_scanline_alpha", 1f).coerceIn(0.0f, 1.0f)
    }

    fun setCustomTheme(
        primary: String,
        font: String,
        scale: String,
    ) {
        // This shorter overload keeps the stored font size and changes only primary, font and
        // scale.
        setCustomTheme(primary, font, customThemeFontSize(), scale)
    }

    fun setCustomTheme(
        primary: String,
        font: String,
        fontSize: String,
        scale: String,
    ) {
        // Only the primary color changes; every other palette color, and the CRT settings through
        // their defaults, keep their stored values.
        setCustomTheme(customThemePalette().withColor(ThemeColorRole.PRIMARY, primary), font, fontSize, scale)
    }

    fun setCustomTheme(
        palette: CustomThemePalette,
        font: String,
        fontSize: String,
        scale: String,
        crtEffects: Boolean = customThemeCrtEffects(),
        crtMovingScanline: Boolean = customThemeCrtMovingScanline(),
        crtMovingScanlineSpeed: Float = customThemeCrtMovingScanlineSpeed(),
        crtMovingScanlineAlpha: Float = customThemeCrtMovingScanlineAlpha(),
    ) {
        appSettings.edit()
            .putString("custom_primary", palette.color(ThemeColorRole.PRIMARY) ?: legacyCustomPrimary())
            .putString("custom_palette", encodeCustomThemePalette(palette))
            .putString("custom_font", font)
            .putString("custom_font_size", fontSize)
            .putString("custom_font_scale", scale)
            .putBoolean("custom_crt_effects", crtEffects)
            .putBoolean("custom_crt_moving_scanline", crtMovingScanline)
            .putFloat("custom_crt_moving_scanline_speed", crtMovingScanlineSpeed.coerceIn(0.25f, 3.0f))
            .putFloat("custom_crt_moving_scanline_alpha", crtMovingScanlineAlpha.coerceIn(0.0f, 1.0f))
            .apply()
    }

    fun customThemeProfiles(): List<UiCustomThemeProfile> {
        return store.listCustomThemeProfiles(false).map { it.toUiCustomThemeProfile() }
    }

    fun saveCurrentCustomThemeProfile(
        name: String,
        dark: Boolean = themeUsesDark(),
    ): UiCustomThemeProfile {
        // The name is checked against existing profiles before saving; a failing check stops the
        // save, so nothing is written.
        val validName = validateCustomThemeProfileName(name, store.listCustomThemeProfiles(false))
        val now = System.currentTimeMillis()
        val profile =
            currentCustomThemeProfile(
                id = UUID.randomUUID().toString(),
                name = validName,
                dark = dark,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
            )
        store.upsertCustomThemeProfile(profile)
        return profile.toUiCustomThemeProfile()
    }

}
