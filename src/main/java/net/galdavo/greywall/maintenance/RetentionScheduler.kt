/*
 * Arms the repeating alarm whose broadcast makes RetentionCleanupReceiver run retention cleanup.
 */
package net.galdavo.greywall.maintenance

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.util.concurrent.TimeUnit

object RetentionScheduler {
    /**
     * Sweeps daily with an inexact repeating alarm; the first run lands two hours after
     * scheduling.
     */
    fun schedule(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // The same request code, the same intent and FLAG_UPDATE_CURRENT give the same
        // PendingIntent, so calling schedule again replaces the earlier alarm and does not add
        // another one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            RETENTION_REQUEST_CODE,
            Intent(context, RetentionCleanupReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val firstDelayMillis = TimeUnit.HOURS.toMillis(FIRST_RUN_DELAY_HOURS)
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + firstDelayMillis,
            TimeUnit.DAYS.toMillis(1),
            pendingIntent
        )
    }

    /**
     * Changing this code would leave any alarm set under the old code still registered.
     */
    private const val RETENTION_REQUEST_CODE = 300
    private const val FIRST_RUN_DELAY_HOURS = 2L
}
