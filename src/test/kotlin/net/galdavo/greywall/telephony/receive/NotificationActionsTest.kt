/*
 * Checks the reply and mark-read actions of incoming-message notifications, and the SMS send
 * tracking they rely on. SENDER is allowed in setUp, so messages from it reach the inbox and post
 * a notification instead of going to Spam. A reply to a one-to-one conversation is written as an
 * outbox SMS row and sent as a multipart text. A reply in a group thread, built from an MMS with
 * several recipients, goes out as an MMS. A reply that cannot be sent is shown back in the
 * notification.
 */
package net.galdavo.greywall.telephony.receive

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.start.Carrier
import net.galdavo.greywall.start.Phone
import net.galdavo.greywall.start.Shade
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import net.galdavo.greywall.telephony.send.SmsTransport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The actions of an incoming message's notification (reply, mark read) and the SMS sends they make. */
@RunWith(RobolectricTestRunner::class)
class NotificationActionsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Phone.installProviders()
        Carrier.install()
        // The store is opened only to set the rule and is closed at once.
        GreywallStore(app).use { it.setNumberRule(SENDER, GreywallStore.NumberRule.ALLOW) }
    }

    /**
     * Rows are ordered by _id, so they come back in insertion order, as the mark-read assertion
     * needs.
     */
    private fun rows(uri: String, selection: String, vararg columns: String): List<List<String?>> =
        app.contentResolver.query(Uri.parse(uri), columns, selection, null, "_id")!!
            .use { cursor -> buildList { while (cursor.moveToNext()) add(columns.indices.map(cursor::getString)) } }

    @Test
    fun replyToDirectConversationRecordsAnOutboxRowAndSendsOneSms() {
        Phone.deliverSms(app, SENDER, "Are you coming?")
        Shade.reply(app, SENDER, "On my way")
        // type = 4 is Telephony's outbox type, so this picks the reply's own row.
        val (id, body) = rows("content://sms", "type = 4", "_id", "body").single()
        assertEquals("On my way", body)
        val sent = Carrier.smsManager(app).lastSentMultipartTextMessageParams
        assertEquals(SENDER, sent.destinationAddress)
        assertEquals(listOf("On my way"), sent.parts)
        // The message id handed to SmsManager is the outbox row's _id, which ties the carrier's
        // answer back to that row.
        assertEquals(id!!.toLong(), sent.messageId)
    }

    @Test
    fun replyToGroupConversationGoesOutAsMms() {
        Carrier.wapPush(app, Carrier.notificationPdu(SENDER, "http://mmsc.example/g1"))
        // The retrieved MMS lists OWN and OTHER as recipients, which makes the thread a group;
        // replying to OTHER must then send no SMS at all.
        Carrier.answerDownload(app, Carrier.retrieveConfPdu(SENDER, listOf(OWN, OTHER), "Dinner at 8"), Activity.RESULT_OK)
        Shade.reply(app, OTHER, "Count me in")
        assertNull(Carrier.smsManager(app).lastSentMultipartTextMessageParams)
        val (outbox) = rows("content://mms/outbox", "", "_id").single()
        assertEquals(listOf(listOf("Count me in")), rows("content://mms/$outbox/part", "ct = 'text/plain'", "text"))
        // True means an MMS send was waiting for the carrier, so the reply really went out.
        assertEquals(true, Carrier.answerMmsSend(app, Activity.RESULT_OK))
    }

    @Test
    fun replyThatCannotBeSentStaysInTheNotificationWithItsText() {
        GreywallStore(app).use { it.setNumberRule("MyBank", GreywallStore.NumberRule.ALLOW) }
        Phone.deliverSms(app, "MyBank", "Your code is 1234")
        // The sender is alphanumeric rather than a phone number, and the reply to it is expected
        // to fail; the notification then shows the unsent text after a fixed prefix.
        Shade.reply(app, "MyBank", "Thanks")
        val shown = app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification
        assertEquals("Reply not sent: Thanks", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun markReadReadsTheConversationUpToTheNotificationsTimeOnly() {
        // The first SMS is dated a minute ago, at shownAt. The restored one is 30 seconds later,
        // so mark read sets read=1 only on the first and leaves the later one at 0.
        val shownAt = System.currentTimeMillis() - 60_000
        Phone.deliverSms(app, SENDER, "First", sentAtMillis = shownAt)
        // Arrives after the notification was shown, which does not cover it.
        TelephonyRepository(app).restoreIncoming(SENDER, "Later", shownAt + 30_000)
        Shade.markRead(app, SENDER)
        assertEquals(listOf(listOf("First", "1"), listOf("Later", "0")), rows("content://sms", "", "body", "read"))
    }

    @Test
    fun multipartSmsIsSentOnlyOnceTheCarrierConfirmsEveryPart() {
        // 200 characters do not fit one SMS, so the text is split and sendText reports 2 parts.
        assertEquals(2, SmsTransport(app).sendText(SENDER, "x".repeat(200), requestId = "r1", messageId = 7L))
        val sentIntents = Carrier.smsManager(app).lastSentMultipartTextMessageParams.sentIntents
        GreywallStore(app).use { store ->
            Carrier.fire(app, sentIntents[0], Activity.RESULT_OK)
            // After one of two confirmations, the state is still SENDING with one sent part; it
            // only becomes SENT once every part is confirmed.
            assertEquals(MessageDeliveryStatus.SENDING to 1, store.getMessageSendState("r1")!!.let { it.status to it.sentParts })
            Carrier.fire(app, sentIntents[1], Activity.RESULT_OK)
            assertEquals(MessageDeliveryStatus.SENT, store.getMessageSendState("r1")!!.status)
        }
    }

    private companion object {
        const val SENDER = "+15550102030"
        const val OWN = "+15550109999"
        const val OTHER = "+15550107070"
    }
}
