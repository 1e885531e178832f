/*
 * Exercises GreywallController against Robolectric's telephony providers and the carrier set up by
 * Carrier.install: conversation snapshots, sending, spam restore, drafts, a backup round trip,
 * deleting conversations and MessagingStateStore's refresh. Data is seeded through
 * TelephonyRepository or Phone.deliverSms and read back through the rows query helper, the
 * carrier's SmsManager or the controller itself. Message times are offset from recent so the
 * history sweep keeps them.
 */
package net.galdavo.greywall.data

import android.net.Uri
import android.provider.Telephony
import java.io.File
import kotlinx.coroutines.runBlocking
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.start.Carrier
import net.galdavo.greywall.start.Phone
import net.galdavo.greywall.telephony.mms.MmsPduCodec
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GreywallControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so it is created inside a test, after phone() has installed the providers.
     */
    private val telephony by lazy { TelephonyRepository(app) }

    /** Recent enough that the app's background history sweep keeps it. */
    private val recent = System.currentTimeMillis() - 86_400_000L

    @Before
    fun phone() {
        Phone.installProviders()
        Carrier.install()
    }

    /**
     * Returns the body of each matching row; a null where reads every row, and with no args
     * arrayOf(*args) is an empty array.
     */
    private fun rows(uri: Uri, where: String? = null, vararg args: String): List<String> =
        app.contentResolver.query(uri, arrayOf("body"), where, arrayOf(*args), null)!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
        }

    @Test
    fun messagingSnapshotMakesDirectAndGroupConversationsNewestFirst() {
        // Times rise from Hi to the group MMS, so the newest message per conversation is Still
        // there? for 0001, Lunch for 0002 and Party for the group.
        telephony.restoreIncoming("+15551230001", "Hi", recent + 1_000_000L)
        telephony.restoreIncoming("+15551230001", "Still there?", recent + 2_000_000L)
        telephony.restoreIncoming("+15551230002", "Lunch", recent + 3_000_000L)
        val group = listOf("+15551230004", "+15551230005")
        telephony.persistMms(
            MmsPduCodec.Message(132, "+15551230003", group, "T1", null, null, 4_000L,
                listOf(MmsPduCodec.Part("text/plain", "text.txt", "Party".toByteArray()))),
            incoming = true,
            receivedAt = recent + 4_000_000L,
        )

        val conversations = GreywallController(app).messagingSnapshot().conversations

        // Newest first: the group at plus 4,000,000 ms, then 0002 at plus 3,000,000, then 0001
        // whose latest is plus 2,000,000; 0001 counts 2 unread because both of its messages are
        // incoming.
        assertEquals(listOf(ConversationKind.GROUP, ConversationKind.DIRECT, ConversationKind.DIRECT), conversations.map { it.kind })
        assertEquals(listOf("Party", "Lunch", "Still there?"), conversations.map { it.latestBody })
        assertEquals(listOf(1, 1, 2), conversations.map { it.unreadCount })
        // The group's participants list its sender first, then the other recipients in order.
        assertEquals(listOf("+15551230003") + group, conversations[0].participants)
        assertEquals("+15551230001", conversations[2].address)
    }

    @Test
    fun sendDirectTextRecordsOutboxRowAndSendsOneSms() {
        val result = GreywallController(app).sendDirect("+15551230001", "On my way", emptyList())

        assertEquals(SendResult.Success(smsParts = 1), result)
        assertEquals(listOf("On my way"), rows(Telephony.Sms.CONTENT_URI, "address = ?", "+15551230001"))
        // Even a one-part text is sent through the multipart call, whose recorded parts hold the
        // single body.
        assertEquals(listOf("On my way"), Carrier.smsManager(app).lastSentMultipartTextMessageParams.parts)
    }

    @Test
    fun attachmentOverCarrierLimitAnswersWithMmsLimitAndSendsNothing() {
        // A 400,000-byte attachment, which the controller must refuse against the carrier's MMS
        // limit.
        val big = PickedAttachment("notes.bin", "application/octet-stream", ByteArray(400_000))

        val result = GreywallController(app).sendDirect("+15551230001", "Here", listOf(big))

        assertEquals(SendResult.Failure("Attachments are larger than the carrier MMS limit."), result)
        // Nothing is recorded in the provider and no MMS reaches the carrier when the size check
        // fails.
        assertTrue(telephony.recentMessages(10).isEmpty())
        assertNull(Carrier.smsManager(app).lastSentMultimediaMessageParams)
    }

    @Test
    fun restoreSpamMovesSpamSmsIntoProviderInbox() {
        Phone.deliverSms(app, "+15559990000", "Win")
        val controller = GreywallController(app)
        val spam = controller.spam().single()
        // The stranger's SMS is held only in the app's spam store, so the provider has no SMS rows
        // before the restore.
        assertTrue(rows(Telephony.Sms.CONTENT_URI).isEmpty())

        assertTrue(controller.restoreSpam(spam))

        assertEquals(listOf("Win"), rows(Telephony.Sms.Inbox.CONTENT_URI, "address = ?", "+15559990000"))
        assertTrue(controller.spam().isEmpty())
    }

    @Test
    fun draftsAreSavedListedAndCleared() {
        val controller = GreywallController(app)
        controller.saveDraft("+15551230002", "later")
        controller.saveDraft("+15551230001", "soon")

        // Drafts come back with 0001 before 0002 although saved the other way round, so the
        // listing is not in saving order.
        assertEquals(listOf(DraftMessage("+15551230001", "soon"), DraftMessage("+15551230002", "later")), controller.draftMessages())
        controller.clearDraft("+15551230001")
        assertEquals(listOf("+15551230002"), controller.draftMessages().map { it.conversationId })
        // A cleared draft reads back as an empty string.
        assertEquals("", controller.draftBody("+15551230001"))
    }

    @Test
    fun backupRestoredOnFreshInstallBringsBackRulesProfilesAndHistory() {
        val controller = GreywallController(app)
        controller.blockSender("+15559990000")
        controller.saveCurrentCustomThemeProfile("Night")
        telephony.restoreIncoming("+15551230001", "Kept", recent + 6_000L)
        val file = Uri.fromFile(File(app.filesDir, "backup.json"))
        assertTrue(controller.writeBackup(file))

        // Deleting the app database, clearing its settings and removing provider SMS rows stands
        // in for a fresh install; the new controller starts with no sender rules.
        app.deleteDatabase("greywall_app.db")
        app.getSharedPreferences("greywall_app_settings", 0).edit().clear().commit()
        app.contentResolver.delete(Telephony.Sms.CONTENT_URI, null, null)
        val fresh = GreywallController(app)
        assertTrue(fresh.senderRules().isEmpty())

        val report = fresh.restoreBackup(file)

        assertEquals(listOf(UiSenderRule("+15559990000", UiSenderRule.Rule.BLOCK)), fresh.senderRules())
        assertEquals(listOf("Night"), fresh.customThemeProfiles().map { it.name })
        assertEquals(listOf("Kept"), rows(Telephony.Sms.Inbox.CONTENT_URI))
        // The report is the assertion's message, so a failure shows its whole text; it must
        // mention the one restored message.
        assertTrue(report, report.contains("1 messages"))
    }

    @Test
    fun deleteConversationsRemovesProviderRows() {
        telephony.restoreIncoming("+15551230001", "One", recent + 1_000L)
        telephony.restoreIncoming("+15551230001", "Two", recent + 2_000L)
        telephony.restoreIncoming("+15551230002", "Other", recent + 3_000L)

        val deleted = GreywallController(app).deleteConversations(listOf("+15551230001"))

        // The returned count is the number of provider rows removed: the two messages from 0001,
        // leaving only Other.
        assertEquals(2, deleted)
        assertEquals(listOf("Other"), rows(Telephony.Sms.CONTENT_URI))
    }

    @Test
    fun stateStoreRefreshLoadsConversationsSpamAndDrafts() = runBlocking {
        telephony.restoreIncoming("+15551230001", "Hi", recent + 1_000L)
        Phone.deliverSms(app, "+15559990000", "Win")
        val controller = GreywallController(app)
        controller.saveDraft("+15551230001", "soon")
        val store = MessagingStateStore(controller)

        store.refresh()

        val state = store.state.value
        assertEquals(listOf("+15551230001"), state.conversations.map { it.address })
        assertEquals(listOf("Win"), state.spam.map { it.body })
        assertEquals(listOf("soon"), state.drafts.map { it.body })
        // After refresh, the state marks the first load as complete and nothing as still loading.
        assertTrue(state.initialLoadComplete && !state.loading)
    }
}
