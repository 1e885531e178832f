/*
 * Checks that starting the application alone schedules two repeating alarms, keyed by receiver
 * class: a daily retention cleanup and a pending MMS timeout every five minutes.
 */
package net.galdavo.greywall

import android.app.AlarmManager
import java.util.concurrent.TimeUnit
import net.galdavo.greywall.maintenance.RetentionCleanupReceiver
import net.galdavo.greywall.telephony.mms.PendingMmsTimeoutReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GreywallApplicationTest {
    @Test
    fun startSchedulesDailyRetentionCleanupAndPendingMmsExpiry() {
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .associate { shadowOf(it.operation).savedIntent.component?.className to it.interval }

        assertEquals(
            mapOf(
                RetentionCleanupReceiver::class.java.name to TimeUnit.DAYS.toMillis(1),
                PendingMmsTimeoutReceiver::class.java.name to TimeUnit.MINUTES.toMillis(5),
            ),
            alarms,
        )
    }
}
