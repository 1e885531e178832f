/*
 * Seeds spam in GreywallStore and SMS and MMS in the telephony providers at two ages, runs
 * RetentionCleanup.run once, and checks both the counts it returns and what is left. One old MMS
 * is referenced by a pending download in the store and must survive the purge. A second test sets
 * both retentions to 0 and expects nothing removed.
 */
package net.galdavo.greywall.maintenance

import android.app.Application
import android.net.Uri
import java.util.concurrent.TimeUnit
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.PendingMms
import net.galdavo.greywall.core.storage.PendingMmsStatus
import net.galdavo.greywall.core.storage.RetentionSettingsStore
import net.galdavo.greywall.start.Phone
import net.galdavo.greywall.telephony.mms.MmsPduCodec
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A plain Application: GreywallApplication's own start runs a cleanup in the background that would race this one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RetentionCleanupTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()
    /**
     * 400 days before now, old enough for the history purge to reach.
     */
    private val old = now - TimeUnit.DAYS.toMillis(400)

    @Before
    fun setUp() = Phone.installProviders()

    /**
     * Stores an incoming MMS with one text part and transaction id "T" plus its time, returning
     * the provider id the test keeps and compares.
     */
    private fun mms(repository: TelephonyRepository, receivedAt: Long): Long = repository.persistMms(
        MmsPduCodec.Message(132, "+15551230001", listOf("+15557770000"), "T$receivedAt", null, null, null,
            listOf(MmsPduCodec.Part("text/plain", "text.txt", "photo".toByteArray()))),
        true,
        receivedAt,
    )

    /**
     * Lists the _id of each row under the given URI, sorted ascending, so expected lists follow
     * insertion order.
     */
    private fun ids(uri: String): List<Long> =
        app.contentResolver.query(Uri.parse(uri), arrayOf("_id"), null, null, "_id")!!
            .use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }

    @Test
    fun purgesSpamAndHistoryOlderThanTheCutoffAndKeepsProtectedMms() {
        val repository = TelephonyRepository(app)
        val store = GreywallStore(app)
        // Forty days old, which the first test expects the default spam retention to delete, as
        // spamDeleted = 1 shows.
        store.insertSpam(SpamMessage(sender = "+15559990000", body = "old", receivedAtEpochMillis = now - TimeUnit.DAYS.toMillis(40), transport = TransportKind.SMS))
        val recentSpam = store.insertSpam(SpamMessage(sender = "+15559990000", body = "new", receivedAtEpochMillis = now, transport = TransportKind.SMS))
        repository.restoreIncoming("+15551230001", "old", old)
        val recentSms = repository.restoreIncoming("+15551230001", "new", now)
        val protectedMms = mms(repository, old)
        mms(repository, old)
        val recentMms = mms(repository, now)
        // The pending download's providerMmsId points at protectedMms; that link keeps the old MMS
        // from being purged.
        store.insertPendingMms(PendingMms(sender = "+15551230001", conversationAddress = "+15551230001", participants = listOf("+15551230001"),
            conversationKind = ConversationKind.DIRECT, body = "MMS downloading", rawPayload = ByteArray(1), receivedAtEpochMillis = old,
            transactionId = null, contentLocation = null, subject = null, status = PendingMmsStatus.DOWNLOADING, providerMmsId = protectedMms))

        // One old spam goes; history deletes the old SMS and the unlinked old MMS, and skips the
        // protected one.
        assertEquals(RetentionCleanupResult(spamDeleted = 1, carrierHistoryDeleted = 2, carrierHistorySkipped = 1), RetentionCleanup.run(app))
        assertEquals(listOf(recentSpam), store.listSpam().map { it.id })
        assertEquals(listOf(recentSms), ids("content://sms"))
        assertEquals(listOf(protectedMms, recentMms), ids("content://mms"))
        // Three MMS each stored one part, and two remain, so the deleted MMS's part went with it.
        assertEquals(2, ids("content://mms/part").size)
    }

    @Test
    fun keepForeverPurgesNothing() {
        // A 0 for both settings is what this test treats as keep forever.
        RetentionSettingsStore(app).setSpamRetentionDays(0)
        RetentionSettingsStore(app).setHistoryRetentionDays(0)
        GreywallStore(app).insertSpam(SpamMessage(sender = "+15559990000", body = "old", receivedAtEpochMillis = old, transport = TransportKind.SMS))
        TelephonyRepository(app).restoreIncoming("+15551230001", "old", old)

        // All counts stay zero even though both the spam and the SMS are 400 days old.
        assertEquals(RetentionCleanupResult(0, 0, 0), RetentionCleanup.run(app))
        assertEquals(1, ids("content://sms").size)
    }
}
