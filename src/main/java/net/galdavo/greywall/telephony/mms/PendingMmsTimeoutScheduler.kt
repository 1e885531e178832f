/*
 * Arms a repeating wakeup alarm, roughly every five minutes, that broadcasts the expiry action to
 * PendingMmsTimeoutReceiver.
 */
package net.galdavo.greywall.telephony.mms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.util.concurrent.TimeUnit

object PendingMmsTimeoutScheduler {
    const val ACTION_EXPIRE_PENDING_MMS = "net.galdavo.greywall.EXPIRE_PENDING_MMS"

    private val interval = TimeUnit.MINUTES.toMillis(5)

    /**
     * Because the PendingIntent is the same on every call, AlarmManager replaces the earlier
     * alarm. Repeated calls therefore keep one alarm and push its first firing about five minutes
     * out.
     */
    fun schedule(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + interval,
            interval,
            pendingIntent(context)
        )
    }

    /**
     * The fixed request code and immutable flag make every call produce the same PendingIntent.
     */
    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            4_319,
            Intent(ACTION_EXPIRE_PENDING_MMS).setClass(context, PendingMmsTimeoutReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
