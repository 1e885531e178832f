/*
 * Stores the avatar source order and a Gravatar privacy confirmation flag in private shared
 * preferences. The order is saved as comma-separated enum names. It is repaired both when read and
 * when written, so callers get every source once, in a stored or default order.
 */
package net.galdavo.greywall.core.storage

import android.content.Context

class AvatarSettingsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun avatarPriority(): List<AvatarSource> {
        // A missing key gives null, which the repair turns into the default order.
        return repairAvatarPriority(prefs.getString(KEY_AVATAR_PRIORITY, null))
    }

    fun setAvatarPriority(priority: List<AvatarSource>) {
        // Example: [GRAVATAR, GRAVATAR] is stored as "GRAVATAR,LOCAL,CONTACT".
        prefs.edit().putString(KEY_AVATAR_PRIORITY, repairAvatarPriority(priority).joinToString(",") { it.name }).apply()
    }

    fun gravatarPrivacyConfirmed(): Boolean = prefs.getBoolean(KEY_GRAVATAR_PRIVACY_CONFIRMED, false)

    fun setGravatarPrivacyConfirmed(confirmed: Boolean) {
        prefs.edit().putBoolean(KEY_GRAVATAR_PRIVACY_CONFIRMED, confirmed).apply()
    }

    companion object {
        const val PREFS_NAME = "greywall_app_settings"
        private const val KEY_AVATAR_PRIORITY = "avatar_priority"
        private const val KEY_GRAVATAR_PRIVACY_CONFIRMED = "gravatar_privacy_confirmed"
    }
}

fun defaultAvatarPriority(): List<AvatarSource> = listOf(AvatarSource.LOCAL, AvatarSource.CONTACT, AvatarSource.GRAVATAR)

// Parses a comma-separated list of source names, skipping unknown entries.
fun repairAvatarPriority(raw: String?): List<AvatarSource> {
    // Example: " CONTACT ,bogus" trims to CONTACT and drops the entry that fails to parse, giving
    // [CONTACT] before repair.
    val parsed = raw.orEmpty().split(",").mapNotNull { value -> runCatching { AvatarSource.valueOf(value.trim()) }.getOrNull() }
    return repairAvatarPriority(parsed)
}

// Removes duplicates and appends any sources missing from the default order.
fun repairAvatarPriority(priority: List<AvatarSource>): List<AvatarSource> {
    // Distinct keeps first occurrences, so saved entries come first. Example: [GRAVATAR, LOCAL]
    // becomes [GRAVATAR, LOCAL, CONTACT].
    return (priority.distinct() + defaultAvatarPriority()).distinct()
}
