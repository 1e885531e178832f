@file:JvmName("AvatarSettingsStoreKt")

package net.galdavo.greywall.core.storage

fun defaultAvatarPriority(): List<AvatarSource> = listOf(AvatarSource.LOCAL, AvatarSource.CONTACT, AvatarSource.GRAVATAR)

// Parses a comma-separated list of source names, skipping unknown entries.
fun repairAvatarPriority(raw: String?): List<AvatarSource> {
    // Blank or unknown names are dropped instead of throwing, so "CONTACT, BOGUS" yields
    // [CONTACT].
    val parsed = raw.orEmpty().split(",").mapNotNull { value -> runCatching { AvatarSource.valueOf(value.trim()) }.getOrNull() }
    return repairAvatarPriority(parsed)
}

// Removes duplicates and appends any sources missing from the default order.
fun repairAvatarPriority(priority: List<AvatarSource>): List<AvatarSource> {
    // User order wins; missing sources follow in default order, e.g. [GRAVATAR] becomes [GRAVATAR,
    // LOCAL, CONTACT].
    return (priority.distinct() + defaultAvatarPriority()).distinct()
}
