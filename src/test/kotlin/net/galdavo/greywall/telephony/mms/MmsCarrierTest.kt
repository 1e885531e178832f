/*
 * Drives incoming and outgoing MMS through the host-played carrier and checks what lands in the
 * SMS/MMS provider, the GreywallStore and the notification shade. Each test gets fresh providers,
 * a freshly installed Carrier and its own store, which tearDown closes. Receiving runs from a WAP
 * push to a pending download, then the carrier's answer to a provider row with its parts. Held MMS
 * instead go through Spam and a release. Sending runs from MmsTransport.sendOrdinary, which
 * records a send state under a token, to the carrier's answer, which moves the provider row to the
 * sent or failed box.
 */
package net.galdavo.greywall.telephony.mms

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.PendingMmsStatus
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.start.Carrier
import net.galdavo.greywall.start.Phone
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MMS through the carrier's MMS service, played by the host: WAP push, download, expiry, send. */
@RunWith(RobolectricTestRunner::class)
class MmsCarrierTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Opened anew in setUp; the tests read pending downloads, Spam and send states through it
     * rather than through a controller.
     */
    private lateinit var store: GreywallStore

    @Before
    fun setUp() {
        Phone.installProviders()
        Carrier.install()
        store = GreywallStore(app)
    }

    @After
    fun tearDown() = store.close()

    /**
     * The ALLOW rule comes first; without it the push is quarantined, as the unknown-sender test
     * shows, and no download is asked for.
     */
    private fun pushFromAllowedSender() {
        store.setNumberRule(SENDER, GreywallStore.NumberRule.ALLOW)
        Carrier.wapPush(app, Carrier.notificationPdu(SENDER, "http://mmsc.example/m1"))
    }

    private fun rows(uri: String, vararg columns: String): List<List<String?>> =
        app.contentResolver.query(Uri.parse(uri), columns, null, null, null)!!.use { cursor ->
            buildList { while (cursor.moveToNext()) add(columns.indices.map(cursor::getString)) }
        }

    private fun assertTextAndPicture(id: String?, text: String) {
        // Parts are keyed by content type, so each value is [ct, text, _id]. Text is read at index
        // 1 and the image's part id at index 2. With two parts of one type, associateBy keeps only
        // the last.
        val parts = rows("content://mms/$id/part", "ct", "text", "_id").associateBy { it[0] }
        assertEquals(text, parts.getValue("text/plain")[1])
        val image = app.contentResolver.openInputStream(Uri.parse("content://mms/part/${parts.getValue("image/png")[2]}"))!!
        assertArrayEquals(Carrier.PNG, image.use { it.readBytes() })
    }

    /** An MMS from an unknown sender, held in Spam, then released with Download. */
    private fun releaseHeldMmsFromSpam(): GreywallController {
        // No rule is set for SENDER, so the message is held in Spam. The controller is returned so
        // the retry test can act on the same released message.
        Carrier.deliverMms(app, SENDER, "Held picture")
        return GreywallController(app).also { it.restoreSpam(it.spam().single()) }
    }

    @Test
    fun pushFromAllowedSenderIsDownloadedIntoTheProviderWithItsPartsAndNotified() {
        pushFromAllowedSender()
        // The push alone asks the carrier for the push's location URL, and the pending entry stays
        // DOWNLOADING until answerDownload gives the carrier's reply.
        assertEquals("http://mmsc.example/m1", Carrier.smsManager(app).lastDownloadedMultimediaMessageParams.locationUrl)
        assertEquals(PendingMmsStatus.DOWNLOADING, store.listPendingMms().single().status)

        Carrier.answerDownload(app, Carrier.retrieveConfPdu(SENDER, listOf(OWN), "Look at this"), Activity.RESULT_OK)
        assertEquals(emptyList<Any>(), store.listPendingMms())
        val (id, box) = rows("content://mms", "_id", "msg_box").single()
        assertEquals("${Telephony.Mms.MESSAGE_BOX_INBOX}", box)
        assertTextAndPicture(id, "Look at this")
        val shown = app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification
        assertEquals("Look at this", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun pushFromUnknownSenderIsQuarantinedWithoutDownload() {
        Carrier.wapPush(app, Carrier.notificationPdu(SENDER, "http://mmsc.example/m2"))
        assertEquals(SENDER, store.listSpam().single().sender)
        // False here means no download was waiting for an answer, so the quarantined push never
        // reached the carrier.
        assertFalse(Carrier.answerDownload(app, null, Activity.RESULT_OK))
        assertEquals(emptyList<Any>(), store.listPendingMms())
    }

    @Test
    fun mmsHeldInSpamIsDownloadedIntoTheProviderAfterDownloadAndTheCarriersAnswer() {
        releaseHeldMmsFromSpam()
        Carrier.answerSends(app, ok = true)

        val (id, type) = rows("content://mms", "_id", "m_type").single()
        assertEquals("132", type)
        assertTextAndPicture(id, "Held picture")
    }

    @Test
    fun retryAfterAFailedDownloadOfAnMmsReleasedFromSpamDeliversIt() {
        val controller = releaseHeldMmsFromSpam()
        // The first answer fails and the retry's succeeds. The single provider row and empty Spam
        // asserted below show that the failed attempt writes no row and the retry adds no
        // duplicate.
        Carrier.answerSends(app, ok = false)
        // single throws unless exactly one inbox entry still carries a pending MMS id.
        controller.retryPendingMms(controller.inbox().single { it.pendingMmsId != null })
        Carrier.answerSends(app, ok = true)

        assertEquals(listOf(listOf("132")), rows("content://mms", "m_type"))
        assertEquals(emptyList<Any>(), controller.spam())
    }

    @Test
    fun failedDownloadAnswerMarksThePendingDownloadFailed() {
        pushFromAllowedSender()
        Carrier.answerDownload(app, null, SmsManager.MMS_ERROR_HTTP_FAILURE)
        val pending = store.listPendingMms().single()
        assertEquals(PendingMmsStatus.FAILED, pending.status)
        assertEquals("MMS download failed (carrier HTTP failure). Tap retry to download again.", pending.lastError)
    }

    @Test
    fun expireFailsOnlyAnOverduePendingDownload() {
        pushFromAllowedSender()
        // The timeout is inclusive. With updatedAt 1000 and a timeout of T, expiring at 999 + T
        // fails nothing, and at 1000 + T it fails the one pending download.
        val updatedAt = store.listPendingMms().single().updatedAtEpochMillis
        assertEquals(0, PendingMmsTimeoutReceiver.expire(app, updatedAt + PendingMmsTimeoutReceiver.TIMEOUT_MILLIS - 1))
        assertEquals(1, PendingMmsTimeoutReceiver.expire(app, updatedAt + PendingMmsTimeoutReceiver.TIMEOUT_MILLIS))
        assertEquals(PendingMmsStatus.FAILED, store.listPendingMms().single().status)
    }

    /**
     * The provider id is read before the answer, so the returned box belongs to the row the send
     * wrote.
     */
    private fun sendAndAnswer(resultCode: Int): Pair<String, String> {
        val token = MmsTransport(app).sendOrdinary(RECIPIENT, "Hi there", "photo.png", "image/png", Carrier.PNG)
        val providerId = store.getMessageSendState(token)!!.providerId
        Carrier.answerMmsSend(app, resultCode)
        return token to rows("content://mms/$providerId", "msg_box").single()[0]!!
    }

    @Test
    fun sentAnswerMarksTheOutboxRowSentAndKeepsItsAttachment() {
        val (token, box) = sendAndAnswer(Activity.RESULT_OK)
        assertEquals("${Telephony.Mms.MESSAGE_BOX_SENT}", box)
        val state = store.getMessageSendState(token)!!
        assertEquals(MessageDeliveryStatus.DELIVERED, state.status)
        assertArrayEquals(Carrier.PNG, state.localAttachments.single().bytes)
    }

    @Test
    fun sentAnswerRestoresAnOutboxRowThatWentMissingAndKeepsItsAttachment() {
        val token = MmsTransport(app).sendOrdinary(RECIPIENT, "Hi there", "photo.png", "image/png", Carrier.PNG)
        // The row is deleted before the answer. The state is re-read afterwards because the
        // restored row's id comes from the state, not from before.
        app.contentResolver.delete(Uri.parse("content://mms/${store.getMessageSendState(token)!!.providerId}"), null, null)
        Carrier.answerMmsSend(app, Activity.RESULT_OK)
        val state = store.getMessageSendState(token)!!
        assertEquals(listOf(listOf("${Telephony.Mms.MESSAGE_BOX_SENT}")), rows("content://mms/${state.providerId}", "msg_box"))
        assertArrayEquals(Carrier.PNG, state.localAttachments.single().bytes)
    }

    @Test
    fun failedSendAnswerMarksTheOutboxRowFailed() {
        // A connection error from the carrier must move both the provider row and the tracked send
        // state to failed.
        val (token, box) = sendAndAnswer(SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS)
        assertEquals("${Telephony.Mms.MESSAGE_BOX_FAILED}", box)
        assertEquals(MessageDeliveryStatus.FAILED, store.getMessageSendState(token)!!.status)
    }

    private companion object {
        const val SENDER = "+15550102030"
        const val OWN = "+15550109999"
        const val RECIPIENT = "+15550104050"
    }
}
