/*
 * Lists the retention choices for spam and history, where zero means disabled, and turns a day
 * count into a cutoff timestamp that many days before now.
 */
package net.galdavo.greywall.core.policy

import java.util.concurrent.TimeUnit

object RetentionPolicy {
    const val RETENTION_DISABLED_DAYS = 0
    const val DEFAULT_SPAM_RETENTION_DAYS = 30
    const val DEFAULT_HISTORY_RETENTION_DAYS = 365

    val SPAM_RETENTION_OPTIONS_DAYS = listOf(
        7,
        14,
        DEFAULT_SPAM_RETENTION_DAYS,
        60,
        90,
        180,
        RETENTION_DISABLED_DAYS
    )

    val HISTORY_RETENTION_OPTIONS_DAYS = listOf(
        90,
        180,
        DEFAULT_HISTORY_RETENTION_DAYS,
        730,
        1_825,
        RETENTION_DISABLED_DAYS
    )

    fun cutoffEpochMillis(
        nowEpochMillis: Long,
        retentionDays: Int
    ): Long {
        // Zero or negative days are rejected, so callers must handle the disabled case first; 30
        // days gives now minus 2,592,000,000 ms.
        require(retentionDays > RETENTION_DISABLED_DAYS) {
            "Retention must be at least one day"
        }
        return nowEpochMillis - TimeUnit.DAYS.toMillis(retentionDays.toLong())
    }
}
