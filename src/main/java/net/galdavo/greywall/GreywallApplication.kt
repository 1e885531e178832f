/*
 * Runs process-wide startup work when the app process is created. It schedules the retention and
 * pending-MMS timeout jobs, then directly triggers retention cleanup, pending-MMS expiry and stale
 * MMS file cleanup, so this work also runs on each process start.
 */
package net.galdavo.greywall

import android.app.Application
import android.content.Context
import net.galdavo.greywall.maintenance.RetentionCleanup
import net.galdavo.greywall.maintenance.RetentionScheduler
import net.galdavo.greywall.telephony.mms.MmsTransport
import net.galdavo.greywall.telephony.mms.PendingMmsTimeoutReceiver
import net.galdavo.greywall.telephony.mms.PendingMmsTimeoutScheduler

class GreywallApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RetentionScheduler.schedule(this)
        RetentionCleanup.runInBackground(this)
        PendingMmsTimeoutScheduler.schedule(this)
        PendingMmsTimeoutReceiver.expire(this)
        MmsTransport(this).cleanupStaleFiles()
    }
}
