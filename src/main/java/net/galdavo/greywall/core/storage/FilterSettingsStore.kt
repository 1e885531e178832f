/*
 * Keeps the filter mode and a temporary-open deadline in private SharedPreferences. `read`
 * rebuilds FilterSettings from both keys, while each other method writes or removes one key
 * through asynchronous `apply`.
 */
package net.galdavo.greywall.core.storage

import android.content.Context
import android.content.SharedPreferences
import net.galdavo.greywall.core.model.FilterMode
import net.galdavo.greywall.core.model.FilterSettings

/**
 * Durable filter state. The temporary-open expiry is stored as an absolute timestamp and is
 * re-evaluated on each read; an expired value is removed.
 */
class FilterSettingsStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("greywall_filter_settings", Context.MODE_PRIVATE)

    fun read(nowEpochMillis: Long = System.currentTimeMillis()): FilterSettings {
        // A missing key reads as 0L and becomes null; so does a deadline equal to now, since it
        // must be strictly greater.
        val openUntil = preferences.getLong(KEY_OPEN_UNTIL, 0L).takeIf { it > nowEpochMillis }
        // The contains check skips an edit when nothing is stored, so a plain read writes only
        // when it finds an expired deadline.
        if (openUntil == null && preferences.contains(KEY_OPEN_UNTIL)) {
            preferences.edit().remove(KEY_OPEN_UNTIL).apply()
        }
        // A missing mode falls back to WHITELIST, and an unrecognised stored name makes valueOf
        // throw, which runCatching also maps to WHITELIST.
        val mode = runCatching {
            FilterMode.valueOf(preferences.getString(KEY_MODE, null) ?: "WHITELIST")
        }.getOrDefault(FilterMode.WHITELIST)
        return FilterSettings(mode = mode, temporarilyOpenUntilEpochMillis = openUntil)
    }

    fun setMode(mode: FilterMode) {
        preferences.edit().putString(KEY_MODE, mode.name).apply()
    }

    fun temporarilyOpenUntil(epochMillis: Long) {
        // A past or current time throws IllegalArgumentException before anything is written.
        require(epochMillis > System.currentTimeMillis()) { "Temporary-open expiry must be in the future" }
        preferences.edit().putLong(KEY_OPEN_UNTIL, epochMillis).apply()
    }

    fun closeTemporaryOpen() {
        preferences.edit().remove(KEY_OPEN_UNTIL).apply()
    }

    private companion object {
        const val KEY_MODE = "filter_mode"
        const val KEY_OPEN_UNTIL = "temporarily_open_until"
    }
}
