/*
 * Stores the spam and inbox retention periods in days, accepting only the values listed in
 * RetentionPolicy's option lists. Reads fall back to the policy defaults when the stored number is
 * missing or is not among the options.
 */
package net.galdavo.greywall.core.storage

import android.content.Context

import net.galdavo.greywall.core.policy.RetentionPolicy

class RetentionSettingsStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences("greywall_retention_settings", Context.MODE_PRIVATE)

    fun spamRetentionDays(): Int =
        preferences.getInt(KEY_SPAM_RETENTION_DAYS, RetentionPolicy.DEFAULT_SPAM_RETENTION_DAYS)
            .coerceToOption(
                options = RetentionPolicy.SPAM_RETENTION_OPTIONS_DAYS,
                fallback = RetentionPolicy.DEFAULT_SPAM_RETENTION_DAYS,
            )

    fun historyRetentionDays(): Int =
        preferences.getInt(KEY_HISTORY_RETENTION_DAYS, RetentionPolicy.DEFAULT_HISTORY_RETENTION_DAYS)
            .coerceToOption(
                options = RetentionPolicy.HISTORY_RETENTION_OPTIONS_DAYS,
                fallback = RetentionPolicy.DEFAULT_HISTORY_RETENTION_DAYS,
            )

    fun setSpamRetentionDays(days: Int) {
        // Both setters throw IllegalArgumentException for any value outside their option list, so
        // every stored value was valid when it was written.
        require(days in RetentionPolicy.SPAM_RETENTION_OPTIONS_DAYS) {
            "Unsupported Spam retention period"
        }
        preferences.edit().putInt(KEY_SPAM_RETENTION_DAYS, days).apply()
    }

    fun setHistoryRetentionDays(days: Int) {
        require(days in RetentionPolicy.HISTORY_RETENTION_OPTIONS_DAYS) {
            "Unsupported inbox retention period"
        }
        preferences.edit().putInt(KEY_HISTORY_RETENTION_DAYS, days).apply()
    }

    /**
     * Keeps the receiver only when the list contains it. If the options later stop including a
     * stored number, the read returns the fallback instead.
     */
    private fun Int.coerceToOption(options: List<Int>, fallback: Int): Int =
        takeIf { it in options } ?: fallback

    /**
     * The keys are public, so other code can address the same preference entries by name.
     */
    companion object {
        const val KEY_HISTORY_RETENTION_DAYS = "history_retention_days"
        const val KEY_SPAM_RETENTION_DAYS = "spam_retention_days"
    }
}
