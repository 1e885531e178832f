/*
 * Deletes old spam and old carrier messages by the two retention settings, logs the counts to MMS
 * diagnostics and returns them. run reads both settings and takes one timestamp. It purges local
 * spam, then collects MMS provider ids still tied to pending downloads or in-flight sends. Those
 * ids go to the carrier purge, whose result supplies the deleted and skipped counts.
 * runInBackground runs the same work on a new thread and drops both the result and any exception.
 */
package net.galdavo.greywall.maintenance

import android.content.Context
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.policy.RetentionPolicy
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.RetentionSettingsStore
import net.galdavo.greywall.telephony.mms.MmsDiagnosticsStore
import net.galdavo.greywall.telephony.provider.CarrierPurgeResult
import net.galdavo.greywall.telephony.provider.TelephonyRepository

/**
 * Enforces spam and carrier-history retention. A failed carrier purge is not rethrown; it is
 * recorded as zero deletions with every active MMS row counted as skipped.
 */
object RetentionCleanup {
    /**
     * An outgoing MMS in any of these statuses counts as still in flight; a send in any other
     * status adds nothing to activeMmsProviderIds.
     */
    private val ACTIVE_SEND_STATUSES = setOf(
        MessageDeliveryStatus.QUEUED,
        MessageDeliveryStatus.SENDING,
        MessageDeliveryStatus.UNCONFIRMED,
        MessageDeliveryStatus.RETRYING
    )

    fun runInBackground(context: Context) {
        // Only the application context is captured, so the thread holds no reference to an
        // Activity or other short-lived context.
        val application = context.applicationContext
        // runCatching swallows every failure and the result is dropped, so a caller learns nothing
        // of the outcome.
        Thread { runCatching { run(application) } }.start()
    }

    fun run(context: Context): RetentionCleanupResult {
        val application = context.applicationContext
        // Both cutoffs come from this one instant, so spam and history age are measured from the
        // same moment.
        val nowMillis = System.currentTimeMillis()
        val settings = RetentionSettingsStore(application)
        val store = GreywallStore(application)
        val repository = TelephonyRepository(application)
        val spamDays = settings.spamRetentionDays()
        val historyDays = settings.historyRetentionDays()

        // A retention of 0 days means keep forever.
        val spamDeleted = if (spamDays == RetentionPolicy.RETENTION_DISABLED_DAYS) {
            0
        } else {
            store.purgeSpamOlderThan(RetentionPolicy.cutoffEpochMillis(nowMillis, spamDays))
        }

        // Gathered before the carrier purge so it can go to the repository, and so its size can
        // stand in as the skipped count if the purge throws.
        val activeMmsIds = activeMmsProviderIds(store)
        val carrierResult = if (historyDays == RetentionPolicy.RETENTION_DISABLED_DAYS) {
            CarrierPurgeResult(deleted = 0, skippedMms = 0)
        } else {
            val cutoff = RetentionPolicy.cutoffEpochMillis(nowMillis, historyDays)
            // Any exception from the repository ends here, so the diagnostics record and the
            // returned result below are still produced.
            runCatching {
                repository.purgeMessagesOlderThan(cutoff, activeMmsIds)
            }.getOrElse {
                CarrierPurgeResult(deleted = 0, skippedMms = activeMmsIds.size)
            }
        }

        // These three keys hold the same numbers that run returns.
        MmsDiagnosticsStore(application).record(
            "retention_cleanup",
            mapOf(
                "spam_deleted" to spamDeleted,
                "carrier_deleted" to carrierResult.deleted,
                "mms_skipped" to carrierResult.skippedMms
            )
        )
        return RetentionCleanupResult(
            spamDeleted = spamDeleted,
            carrierHistoryDeleted = carrierResult.deleted,
            carrierHistorySkipped = carrierResult.skippedMms
        )
    }

    /** MMS rows still referenced by a pending inbound download or an in-flight send. */
    private fun activeMmsProviderIds(store: GreywallStore): Set<Long> {
        // Pending downloads with no provider id yet are dropped, and only the first 1000 pending
        // rows are read.
        val pending = store.listPendingMms(PENDING_MMS_READ_LIMIT).mapNotNull { it.providerMmsId }
        val sending = store.listMessageSendStates(SEND_STATE_READ_LIMIT)
            .filter { it.transport == TransportKind.MMS && it.status in ACTIVE_SEND_STATUSES }
            .map { it.providerId }
        // Non-positive ids are removed and duplicates merge, so pending [5] and sending [5, 0]
        // give {5}.
        return (pending + sending).filter { it > 0L }.toSet()
    }

    /**
     * These caps bound each read; rows past them are not treated as active.
     */
    private const val PENDING_MMS_READ_LIMIT = 1000
    private const val SEND_STATE_READ_LIMIT = 1000
}
