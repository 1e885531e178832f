/*
 * Handles the platform's result broadcasts for MMS downloads and sends. It hands each one to a
 * single background thread, then dispatches on the intent action to a download or a send handler.
 * A download that succeeded and left a non-empty PDU file is read and passed to
 * IncomingMessageRouter; any failure is written to the provider row, to the pending MMS record or
 * to a new spam entry. A send result updates the outgoing provider row and the token's send state,
 * and rebuilds the row from the sent PDU file when no row can be updated. Both handlers then
 * revoke the URI grant, delete the file, close the store and broadcast a change notice.
 */
package net.galdavo.greywall.telephony.mms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.PendingMmsStatus
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import net.galdavo.greywall.telephony.receive.IncomingMessageRouter

class MmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The result code is read here, on the receiver thread, inside onReceive and before
        // goAsync takes the pending result away. The executor block below uses this captured copy.
        val resultCode = resultCode
        // goAsync keeps the broadcast alive after onReceive returns, so the work can run on the
        // executor; the matching finish must be called exactly once.
        val pending = goAsync()
        // The executor has a single thread, so callbacks are handled one at a time, in the order
        // they were submitted.
        EXECUTOR.execute {
            try {
                when (intent.action) {
                    MmsTransport.ACTION_MMS_DOWNLOADED -> handleDownload(context, intent, resultCode)
                    MmsTransport.ACTION_MMS_SENT -> handleSend(context, intent, resultCode)
                }
            } finally {
                // finish sits in finally so the broadcast is released even when a handler throws;
                // an action that matches neither branch just finishes.
                pending.finish()
            }
        }
    }

    /**
     * Handles a download in three stages: check the carrier result, read the file, route the PDU.
     * Each stage that fails records a diagnostic event, marks the provider row and stores a
     * failure status, then returns.
     */
    private fun handleDownload(context: Context, intent: Intent, resultCode: Int) {
        val file = file(intent)
        // A value of 0 for these id extras means the extra was absent, and each later branch tests
        // against 0.
        val existingSpamId = intent.getLongExtra(MmsTransport.EXTRA_SPAM_ID, 0L)
        val pendingId = intent.getLongExtra(MmsTransport.EXTRA_PENDING_MMS_ID, 0L)
        val providerMmsId = intent.getLongExtra(MmsTransport.EXTRA_PROVIDER_MESSAGE_ID, 0L)
        // The store is only opened when a failure has to be recorded.
        val storeDelegate = lazy(LazyThreadSafetyMode.NONE) { GreywallStore(context) }
        val telephony = TelephonyRepository(context)
        val diagnostics = MmsDiagnosticsStore(context)
        // Computed once, as "ok" or carrier error text, and reused in both log entries.
        val carrierResultDescription = carrierResultDescription(intent, resultCode)
        // File.length returns 0 for a missing file, so a missing file counts as an empty download.
        val fileBytes = file.length()
        diagnostics.record(
            "download_callback_received",
            mapOf(
                "pending_id" to pendingId.takeIf { it != 0L },
                "provider_id" to providerMmsId.takeIf { it != 0L },
                "sub_id" to intent.getIntExtra(MmsTransport.EXTRA_SUBSCRIPTION_ID, -1).takeIf { it != -1 },
                "result" to resultCode,
                "http" to intent.getIntExtra(SmsManager.EXTRA_MMS_HTTP_STATUS, 0).takeIf { it > 0 },
                "message" to carrierResultDescription,
                "file_bytes" to fileBytes,
            ),
        )
        diagnostics.info(
            "MMS download callback pendingId=$pendingId providerId=$providerMmsId result=$resultCode " +
                "fileBytes=$fileBytes message=$carrierResultDescription",
        )
        try {
            // For example, RESULT_OK with a 0-byte file still takes this failure path; only
            // RESULT_OK with at least one byte goes on to the read.
            if (!shouldRouteDownloadedMms(resultCode, fileBytes)) {
                // The notification PDU from the intent is stored as the raw payload, because no
                // retrieved PDU exists on this path.
                val notificationPdu = intent.getByteArrayExtra(MmsTransport.EXTRA_NOTIFICATION_PDU)
                val carrierError = carrierError(intent, resultCode)
                val status = "MMS download failed ($carrierError). Tap retry to download again."
                diagnostics.record(
                    "download_callback_failed",
                    mapOf(
                        "pending_id" to pendingId.takeIf { it != 0L },
                        "provider_id" to providerMmsId.takeIf { it != 0L },
                        "sub_id" to intent.getIntExtra(MmsTransport.EXTRA_SUBSCRIPTION_ID, -1).takeIf { it != -1 },
                        "result" to resultCode,
                        "http" to intent.getIntExtra(SmsManager.EXTRA_MMS_HTTP_STATUS, 0).takeIf { it > 0 },
                        "error" to carrierError,
                    ),
                )
                if (providerMmsId != 0L) telephony.markIncomingMmsDownloadFailed(providerMmsId, resultCode)
                // The failure goes to the pending record when there is one. Without one, a new
                // spam entry is inserted, but only when no spam id was passed; with a spam id and
                // no pending id, nothing is stored.
                if (pendingId != 0L) {
                    storeDelegate.value.updatePendingMmsStatus(pendingId, PendingMmsStatus.FAILED, status)
                } else if (existingSpamId == 0L) {
                    storeDelegate.value.insertSpam(
                        SpamMessage(
                            sender = intent.getStringExtra(MmsTransport.EXTRA_SENDER) ?: "Unknown MMS sender",
                            body = status,
                            receivedAtEpochMillis = intent.getLongExtra(
                                MmsTransport.EXTRA_RECEIVED_AT,
                                System.currentTimeMillis(),
                            ),
                            transport = TransportKind.MMS,
                            rawPayload = notificationPdu,
                        ),
                    )
                }
                // Returning here still runs the finally block, so the file is deleted and the
                // notice is sent.
                return
            }
            diagnostics.record(
                "download_callback_ok",
                mapOf(
                    "pending_id" to pendingId.takeIf { it != 0L },
                    "provider_id" to providerMmsId.takeIf { it != 0L },
                    "sub_id" to intent.getIntExtra(MmsTransport.EXTRA_SUBSCRIPTION_ID, -1).takeIf { it != -1 },
                    "result" to resultCode,
                    "message" to carrierResultDescription,
                    "file_bytes" to fileBytes,
                ),
            )
            // readBoundedPdu throws on a size outside 1 to 8 MiB or on an I/O error; both land in
            // this handler.
            val rawPdu = runCatching { readBoundedPdu(file) }.getOrElse { readError ->
                val notificationPdu = intent.getByteArrayExtra(MmsTransport.EXTRA_NOTIFICATION_PDU)
                // A null message falls back to "missing PDU"; the status text gets the raw
                // message, while the diagnostics event gets safeMessage.
                val error = readError.message ?: "missing PDU"
                val failureStatus = "Downloaded MMS could not be read: $error"
                diagnostics.record(
                    "download_read_failed",
                    mapOf(
                        "pending_id" to pendingId.takeIf { it != 0L },
                        "provider_id" to providerMmsId.takeIf { it != 0L },
                        "file_bytes" to fileBytes,
                        "result" to resultCode,
                        "error" to safeMessage(readError),
                    ),
                )
                // Same fallback order as the carrier failure path, with the read error's text in
                // the status.
                if (providerMmsId != 0L) telephony.markIncomingMmsDownloadFailed(providerMmsId, resultCode)
                if (pendingId != 0L) {
                    storeDelegate.value.updatePendingMmsStatus(pendingId, PendingMmsStatus.FAILED, failureStatus)
                } else if (existingSpamId == 0L) {
                    storeDelegate.value.insertSpam(
                        SpamMessage(
                            sender = intent.getStringExtra(MmsTransport.EXTRA_SENDER) ?: "Unknown MMS sender",
                            body = failureStatus,
                            receivedAtEpochMillis = intent.getLongExtra(
                                MmsTransport.EXTRA_RECEIVED_AT,
                                System.currentTimeMillis(),
                            ),
                            transport = TransportKind.MMS,
                            rawPayload = notificationPdu,
                        ),
                    )
                }
                return
            }
            runCatching {
                // use closes the router whether routing succeeds or throws; an exception from
                // either is caught by the surrounding runCatching.
                IncomingMessageRouter(context).use { router ->
                    router.routeDownloadedMms(
                        notificationSender = intent.getStringExtra(MmsTransport.EXTRA_SENDER),
                        retrievedPdu = rawPdu,
                        receivedAtEpochMillis = intent.getLongExtra(MmsTransport.EXTRA_RECEIVED_AT, System.currentTimeMillis()),
                        spamId = existingSpamId,
                        pendingMmsId = pendingId,
                        providerMmsId = providerMmsId,
                        reviewOverride = intent.getBooleanExtra(
                            MmsTransport.EXTRA_REVIEW_OVERRIDE,
                            false,
                        ),
                    )
                }
            }
                .onFailure { routeError ->
                    val error = routeError.message ?: "invalid PDU"
                    val failedStatus = "Downloaded MMS could not be parsed: $error"
                    diagnostics.record(
                        "download_route_failed",
                        mapOf(
                            "pending_id" to pendingId.takeIf { it != 0L },
                            "provider_id" to providerMmsId.takeIf { it != 0L },
                            "file_bytes" to rawPdu.size,
                            "error" to safeMessage(routeError),
                        ),
                    )
                    // Unlike the two failure paths above, no result code is passed here, since the
                    // carrier reported success and only the parsing failed.
                    if (providerMmsId != 0L) telephony.markIncomingMmsDownloadFailed(providerMmsId)
                    if (pendingId != 0L) {
                        // The downloaded bytes are stored with the failed pending record, so the
                        // PDU is kept even though it could not be parsed.
                        storeDelegate.value.updatePendingMmsStatus(
                            pendingId,
                            PendingMmsStatus.FAILED,
                            failedStatus,
                            rawPdu,
                        )
                    } else if (existingSpamId == 0L) {
                        // Here the spam entry's raw payload is the retrieved PDU, not the
                        // notification PDU used on the earlier paths.
                        storeDelegate.value.insertSpam(
                            SpamMessage(
                                sender = intent.getStringExtra(MmsTransport.EXTRA_SENDER)
                                    ?: "Unknown MMS sender",
                                body = failedStatus,
                                receivedAtEpochMillis = intent.getLongExtra(
                                    MmsTransport.EXTRA_RECEIVED_AT,
                                    System.currentTimeMillis(),
                                ),
                                transport = TransportKind.MMS,
                                rawPayload = rawPdu,
                            ),
                        )
                    }
                }
        } finally {
            // Cleanup runs on every path. The grant is revoked before the file is deleted, and the
            // store is closed only if a failure path opened it.
            revokeUriGrant(context, intent)
            file.delete()
            if (storeDelegate.isInitialized()) storeDelegate.value.close()
            // Notification comes last, so listeners see state that is already written and closed.
            notifyChanged(context, intent, resultCode)
        }
    }

    /**
     * Handles a send result. RESULT_OK counts as delivered and anything else as failed. The result
     * updates the existing provider row when an id is present, or rebuilds the row from the sent
     * PDU file.
     */
    private fun handleSend(context: Context, intent: Intent, resultCode: Int) {
        val file = file(intent)
        val providerMmsId = intent.getLongExtra(MmsTransport.EXTRA_PROVIDER_MESSAGE_ID, 0L)
        val token = intent.getStringExtra(MmsTransport.EXTRA_MESSAGE_TOKEN)
        // The store is opened eagerly here, unlike on the download path, because both outcomes may
        // write send state.
        val store = GreywallStore(context)
        val telephonyRepository = TelephonyRepository(context)
        val diagnostics = MmsDiagnosticsStore(context)
        val carrierResultDescription = carrierResultDescription(intent, resultCode)
        // The outcome is decided from the result code alone; the HTTP status only appears in the
        // error text.
        val callbackOutcome = classifyMmsSendCallbackResult(resultCode)
        diagnostics.record(
            "send_callback_received",
            mapOf(
                "token" to token?.let(::shortToken),
                "provider_id" to providerMmsId.takeIf { it != 0L },
                "sub_id" to intent.getIntExtra(MmsTransport.EXTRA_SUBSCRIPTION_ID, -1).takeIf { it != -1 },
                "result" to resultCode,
                "http" to intent.getIntExtra(SmsManager.EXTRA_MMS_HTTP_STATUS, 0).takeIf { it > 0 },
                "message" to carrierResultDescription,
                "outcome" to callbackOutcome.name,
            ),
        )
        val sendCallbackMessage =
            "MMS send callback token=${token?.let(::shortToken)} providerId=$providerMmsId " +
                "result=$resultCode outcome=$callbackOutcome message=$carrierResultDescription"
        // Only the log level differs here: info for delivered, warn for everything else.
        if (callbackOutcome == MmsSendCallbackOutcome.DELIVERED) {
            diagnostics.info(sendCallbackMessage)
        } else {
            diagnostics.warn(sendCallbackMessage)
        }
        try {
            if (callbackOutcome == MmsSendCallbackOutcome.DELIVERED) {
                diagnostics.record(
                    "send_callback_delivered",
                    mapOf(
                        "token" to token?.let(::shortToken),
                        "provider_id" to providerMmsId.takeIf { it != 0L },
                        "sub_id" to intent.getIntExtra(MmsTransport.EXTRA_SUBSCRIPTION_ID, -1).takeIf { it != -1 },
                        "result" to resultCode,
                        "message" to carrierResultDescription,
                        "file_bytes" to file.length(),
                    ),
                )
                // With a provider id, the existing row is updated in place; the PDU file is only
                // parsed if that update touches no rows.
                if (providerMmsId != 0L) {
                    markOrRestoreOrdinaryMms(
                        telephony = telephonyRepository,
                        store = store,
                        diagnostics = diagnostics,
                        file = file,
                        providerMmsId = providerMmsId,
                        token = token,
                        status = MessageDeliveryStatus.DELIVERED,
                        carrierStatus = resultCode,
                        lastError = null,
                        sentParts = 1,
                        deliveredParts = 1,
                    )
                } else {
                    // With no provider id there is no row to update, so the row is rebuilt
                    // straight from the PDU file; old_provider_id is then left out of the
                    // diagnostics event.
                    restoreOutgoingMmsProviderRow(
                        telephony = telephonyRepository,
                        store = store,
                        diagnostics = diagnostics,
                        file = file,
                        providerMmsId = providerMmsId,
                        token = token,
                        status = MessageDeliveryStatus.DELIVERED,
                        carrierStatus = resultCode,
                        lastError = null,
                        sentParts = 1,
                        deliveredParts = 1,
                    )
                }
            } else {
                // The failure path records the carrier error as lastError, either against the
                // known provider row or on the rebuilt row.
                if (providerMmsId != 0L) {
                    val failureReason = carrierError(intent, resultCode)
                    diagnostics.record(
                        "send_callback_failed",
                        mapOf(
                            "token" to token?.let(::shortToken),
                            "provider_id" to providerMmsId,
                            "sub_id" to intent.getIntExtra(MmsTransport.EXTRA_SUBSCRIPTION_ID, -1).takeIf { it != -1 },
                            "result" to resultCode,
                            "http" to intent.getIntExtra(SmsManager.EXTRA_MMS_HTTP_STATUS, 0).takeIf { it > 0 },
                            "error" to failureReason,
                        ),
                    )
                    markOrRestoreOrdinaryMms(
                        telephony = telephonyRepository,
                        store = store,
                        diagnostics = diagnostics,
                        file = file,
                        providerMmsId = providerMmsId,
                        token = token,
                        status = MessageDeliveryStatus.FAILED,
                        carrierStatus = resultCode,
                        lastError = failureReason,
                        sentParts = null,
                        deliveredParts = null,
                    )
                } else {
                    val failureReason = carrierError(intent, resultCode)
                    diagnostics.record(
                        "send_callback_failed_without_provider",
                        mapOf(
                            "token" to token?.let(::shortToken),
                            "sub_id" to intent.getIntExtra(MmsTransport.EXTRA_SUBSCRIPTION_ID, -1).takeIf { it != -1 },
                            "result" to resultCode,
                            "http" to intent.getIntExtra(SmsManager.EXTRA_MMS_HTTP_STATUS, 0).takeIf { it > 0 },
                            "error" to failureReason,
                        ),
                    )
                    // The part counts are left to their null defaults, which matches the failure
                    // call with a provider id.
                    restoreOutgoingMmsProviderRow(
                        telephony = telephonyRepository,
                        store = store,
                        diagnostics = diagnostics,
                        file = file,
                        providerMmsId = providerMmsId,
                        token = token,
                        status = MessageDeliveryStatus.FAILED,
                        carrierStatus = resultCode,
                        lastError = failureReason,
                    )
                }
            }
        } finally {
            revokeUriGrant(context, intent)
            file.delete()
            // Closed on every path because it was always opened.
            store.close()
            notifyChanged(context, intent, resultCode)
        }
    }

    /**
     * Updates the provider row for providerMmsId and the token's send state. It falls back to
     * rebuilding the row when the update changes nothing, for example when the row is gone.
     */
    private fun markOrRestoreOrdinaryMms(
        telephony: TelephonyRepository,
        store: GreywallStore,
        diagnostics: MmsDiagnosticsStore,
        file: File,
        providerMmsId: Long,
        token: String?,
        status: MessageDeliveryStatus,
        carrierStatus: Int,
        lastError: String?,
        sentParts: Int?,
        deliveredParts: Int?,
    ) {
        // Statuses outside these groups count as 0 rows updated, so they also take the rebuild
        // path.
        val updatedRows = when (status) {
            MessageDeliveryStatus.SENT, MessageDeliveryStatus.DELIVERED -> telephony.markMmsSent(providerMmsId)
            MessageDeliveryStatus.UNCONFIRMED -> telephony.markMmsUnconfirmed(providerMmsId, carrierStatus)
            MessageDeliveryStatus.FAILED -> telephony.markMmsFailed(providerMmsId, carrierStatus)
            else -> 0
        }
        // The send state is only updated when a provider row was changed, and only if the intent
        // carried a token.
        if (updatedRows > 0) {
            if (token != null) store.updateMessageSendState(token, status, lastError, sentParts, deliveredParts)
            return
        }
        // This runs inside handleSend's try, before the finally block deletes the file, so the PDU
        // is still there for the rebuild.
        diagnostics.record(
            "send_provider_row_missing",
            mapOf(
                "token" to token?.let(::shortToken),
                "provider_id" to providerMmsId.takeIf { it != 0L },
                "status" to status.name,
                "carrier_result" to carrierStatus,
            ),
        )
        restoreOutgoingMmsProviderRow(
            telephony = telephony,
            store = store,
            diagnostics = diagnostics,
            file = file,
            providerMmsId = providerMmsId,
            token = token,
            status = status,
            carrierStatus = carrierStatus,
            lastError = lastError,
            sentParts = sentParts,
            deliveredParts = deliveredParts,
        )
    }

    /**
     * Parses the sent PDU from the file, stores it as an outgoing message and applies the status
     * to the new row. It then creates and updates the send state under the new id. The new id is
     * returned, or null if any step threw.
     */
    private fun restoreOutgoingMmsProviderRow(
        telephony: TelephonyRepository,
        store: GreywallStore,
        diagnostics: MmsDiagnosticsStore,
        file: File,
        providerMmsId: Long,
        token: String?,
        status: MessageDeliveryStatus,
        carrierStatus: Int,
        lastError: String?,
        sentParts: Int? = null,
        deliveredParts: Int? = null,
    ): Long? {
        return runCatching {
            // The same 1 to 8 MiB size bound as downloads applies; an empty or oversized file
            // throws, and the failure is recorded below.
            val sentMessage = MmsPduCodec.parseMessage(readBoundedPdu(file))
            telephony.persistMms(sentMessage, incoming = false, receivedAt = System.currentTimeMillis()).also { restoredId ->
                when (status) {
                    MessageDeliveryStatus.SENT, MessageDeliveryStatus.DELIVERED -> telephony.markMmsSent(restoredId)
                    MessageDeliveryStatus.UNCONFIRMED -> telephony.markMmsUnconfirmed(restoredId, carrierStatus)
                    MessageDeliveryStatus.FAILED -> telephony.markMmsFailed(restoredId, carrierStatus)
                    else -> Unit
                }
                if (token != null) {
                    // The send state is created against the new row and then updated, so lastError
                    // and the part counts are set as well.
                    store.createMessageSendState(token, TransportKind.MMS, restoredId, partCount = 1, status = status)
                    store.updateMessageSendState(token, status, lastError, sentParts, deliveredParts)
                }
                diagnostics.record(
                    "send_provider_row_restored",
                    mapOf(
                        "token" to token?.let(::shortToken),
                        "old_provider_id" to providerMmsId.takeIf { it != 0L },
                        "provider_id" to restoredId,
                        "status" to status.name,
                    ),
                )
            }
        }.onFailure { restoreError ->
            diagnostics.record(
                "send_history_persist_failed",
                mapOf(
                    "token" to token?.let(::shortToken),
                    "provider_id" to providerMmsId.takeIf { it != 0L },
                    "file_bytes" to file.length(),
                    "status" to status.name,
                    "error" to safeMessage(restoreError),
                ),
            )
        }.getOrNull()
    }

    /**
     * Sends two broadcasts, both limited to this app's own package: a status change carrying the
     * transport, the carrier result and the source action, then an inbox change notice.
     */
    private fun notifyChanged(context: Context, source: Intent, resultCode: Int) {
        context.sendBroadcast(
            Intent("net.galdavo.greywall.MESSAGE_STATUS_CHANGED")
                .setPackage(context.packageName)
                .putExtra("transport", TransportKind.MMS.name)
                .putExtra("carrier_result", resultCode)
                .putExtra("source_action", source.action),
        )
        context.sendBroadcast(Intent(IncomingMessageRouter.ACTION_INBOX_CHANGED).setPackage(context.packageName))
    }

    /**
     * A missing path extra throws IllegalArgumentException. This call sits before each handler's
     * try, so that exception skips the handler's cleanup.
     */
    private fun file(intent: Intent): File =
        File(intent.getStringExtra(MmsTransport.EXTRA_FILE_PATH) ?: throw IllegalArgumentException("Missing MMS PDU path"))

    /**
     * For example, a 0-byte file or one of 8,388,609 bytes fails the require with "Invalid
     * downloaded MMS size", and that message becomes the failure text.
     */
    private fun readBoundedPdu(file: File): ByteArray {
        val size = file.length()
        require(size in 1..MAX_PDU_FILE_BYTES) { "Invalid downloaded MMS size" }
        return file.readBytes()
    }

    private fun revokeUriGrant(context: Context, intent: Intent) {
        // Does nothing when the intent carries no data URI. A failed revoke is logged as a warning
        // and never thrown, so the cleanup steps after it still run.
        intent.data?.let { uri ->
            runCatching {
                context.revokeUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }.onFailure { error ->
                MmsDiagnosticsStore(context).warn("MMS URI grant revoke failed: ${safeMessage(error)}")
            }
        }
    }

    private companion object {
        /**
         * One shared thread for every instance of the receiver, because the platform creates a new
         * receiver object for each broadcast.
         */
        val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * 8 * 1024 * 1024 = 8,388,608 bytes; readBoundedPdu accepts sizes from 1 up to this value.
         */
        const val MAX_PDU_FILE_BYTES = (8 * 1024 * 1024).toLong()
    }

    /**
     * Turns a result code into readable text and appends the HTTP status when one was given; for
     * example, MMS_ERROR_HTTP_FAILURE with HTTP 404 gives "carrier HTTP failure; HTTP 404".
     */
    private fun carrierError(intent: Intent, resultCode: Int): String {
        val httpStatus = intent.getIntExtra(SmsManager.EXTRA_MMS_HTTP_STATUS, 0)
        val description = when (resultCode) {
            SmsManager.MMS_ERROR_UNSPECIFIED -> "carrier reported an unspecified MMS error"
            SmsManager.MMS_ERROR_INVALID_APN -> "invalid APN"
            SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS -> "unable to connect"
            SmsManager.MMS_ERROR_HTTP_FAILURE -> "carrier HTTP failure"
            SmsManager.MMS_ERROR_IO_ERROR -> "I/O failure"
            SmsManager.MMS_ERROR_RETRY -> "carrier requested retry"
            SmsManager.MMS_ERROR_CONFIGURATION_ERROR -> "carrier configuration error"
            SmsManager.MMS_ERROR_NO_DATA_NETWORK -> "no mobile data network"
            SmsManager.MMS_ERROR_INVALID_SUBSCRIPTION_ID -> "invalid subscription"
            SmsManager.MMS_ERROR_INACTIVE_SUBSCRIPTION -> "inactive subscription"
            SmsManager.MMS_ERROR_DATA_DISABLED -> "mobile data is disabled"
            SmsManager.MMS_ERROR_MMS_DISABLED_BY_CARRIER -> "MMS disabled by carrier"
            // Codes not listed, such as 99, give "carrier error 99".
            Activity.RESULT_CANCELED -> "carrier canceled or unavailable"
            else -> "carrier error $resultCode"
        }
        return if (httpStatus > 0) "$description; HTTP $httpStatus" else description
    }

    /**
     * RESULT_OK gives "ok", so success and failure share one field in diagnostics.
     */
    private fun carrierResultDescription(intent: Intent, resultCode: Int): String =
        if (resultCode == Activity.RESULT_OK) "ok" else carrierError(intent, resultCode)
}

/**
 * A download is routed only when the carrier reported success and wrote a PDU into the file.
 */
internal fun shouldRouteDownloadedMms(resultCode: Int, fileBytes: Long): Boolean =
    resultCode == Activity.RESULT_OK && fileBytes > 0L

/**
 * Only RESULT_OK counts as delivered; any other code, including RESULT_CANCELED, is classed as
 * failed.
 */
internal fun classifyMmsSendCallbackResult(resultCode: Int): MmsSendCallbackOutcome =
    if (resultCode == Activity.RESULT_OK) MmsSendCallbackOutcome.DELIVERED else MmsSendCallbackOutcome.FAILED

/**
 * Forwards to the String extension of the same name, so that callers can pass ::shortToken as a
 * function reference.
 */
internal fun shortToken(token: String): String = token.shortToken()

/**
 * Forwards to the Throwable extension of the same name; the diagnostics events use it for error
 * text instead of the raw message.
 */
internal fun safeMessage(error: Throwable): String = error.safeMessage()
