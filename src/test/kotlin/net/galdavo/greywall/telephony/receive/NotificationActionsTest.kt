package net.galdavo.greywall.telephony.receive

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.start.Carrier
import net.galdavo.greywall.start.Phone
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import net.galdavo.greywall.telephony.send.SmsTransport
import org.junit.Assert.assertEquals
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
        GreywallStore(app).use { it.setNumberRule(SENDER, GreywallStore.NumberRule.ALLOW) }
    }

    private fun action(semantic: Int): Notification.Action =
        app.getSystemService(NotificationManager::class.java).activeNotifications.single()
            .notification.actions.single { it.semanticAction == semantic }

    private fun reply(text: String) {
        val action = action(Notification.Action.SEMANTIC_ACTION_REPLY)
        val results = Bundle().apply { putCharSequence(NotificationReplyReceiver.KEY_TEXT_REPLY, text) }
        val fillIn = Intent().also { RemoteInput.addResultsToIntent(action.remoteInputs, it, results) }
        action.actionIntent.send(app, 0, fillIn)
    }

    private fun smsRows(selection: String): List<List<String?>> =
        app.contentResolver.query(Uri.parse("content://sms"), arrayOf("_id", "body", "read"), selection, null, "_id")!!
            .use { cursor -> buildList { while (cursor.moveToNext()) add((0..2).map(cursor::getString)) } }

    @Test
    fun replyToDirectConversationRecordsAnOutboxRowAndSendsOneSms() {
        Phone.deliverSms(app, SENDER, "Are you coming?")
        reply("On my way")
        val sms = Carrier.smsManager(app)
        Carrier.await { sms.lastSentMultipartTextMessageParams != null }
        val (id, body) = smsRows("type = 4").single()
        assertEquals("On my way", body)
        assertEquals(SENDER, sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals(listOf("On my way"), sms.lastSentMultipartTextMessageParams.parts)
        assertEquals(id!!.toLong(), sms.lastSentMultipartTextMessageParams.messageId)
    }

    @Test
    fun replyToGroupConversationGoesOutAsMms() {
        Carrier.wapPush(app, Carrier.notificationPdu(SENDER, "http://mmsc.example/g1"))
        Carrier.await { Carrier.smsManager(app).lastDownloadedMultimediaMessageParams != null }
        Carrier.answerDownload(app, Carrier.retrieveConfPdu(SENDER, listOf(OWN, OTHER), "Dinner at 8"), Activity.RESULT_OK)
        Carrier.await { app.getSystemService(NotificationManager::class.java).activeNotifications.isNotEmpty() }
        reply("Count me in")
        Carrier.await { Carrier.smsManager(app).lastSentMultimediaMessageParams != null }
        assertEquals(null, Carrier.smsManager(app).lastSentMultipartTextMessageParams)
        val outbox = app.contentResolver.query(Uri.parse("content://mms/outbox"), arrayOf("_id"), null, null, null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        val text = app.contentResolver.query(Uri.parse("content://mms/$outbox/part"), arrayOf("text"), "ct = 'text/plain'", null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        assertEquals("Count me in", text)
    }

    @Test
    fun markReadReadsTheConversationUpToTheNotificationsTimeOnly() {
        val shownAt = System.currentTimeMillis() - 60_000
        Phone.deliverSms(app, SENDER, "First", sentAtMillis = shownAt)
        // Arrives after the notification was shown, which it does not cover.
        TelephonyRepository(app).restoreIncoming(SENDER, "Later", shownAt + 30_000)
        action(Notification.Action.SEMANTIC_ACTION_MARK_AS_READ).actionIntent.send()
        Carrier.await { smsRows("body = 'First'").single()[2] == "1" }
        assertEquals("0", smsRows("body = 'Later'").single()[2])
    }

    @Test
    fun multipartSmsIsSentOnlyOnceTheCarrierConfirmsEveryPart() {
        val token = "request-1"
        assertEquals(2, SmsTransport(app).sendText(SENDER, "x".repeat(200), requestId = token, messageId = 7L))
        val sentIntents = Carrier.smsManager(app).lastSentMultipartTextMessageParams.sentIntents
        val store = GreywallStore(app)
        sentIntents[0].send(app, Activity.RESULT_OK, null)
        Carrier.await { store.getMessageSendState(token)!!.sentParts == 1 }
        assertEquals(MessageDeliveryStatus.SENDING, store.getMessageSendState(token)!!.status)
        sentIntents[1].send(app, Activity.RESULT_OK, null)
        Carrier.await { store.getMessageSendState(token)!!.status == MessageDeliveryStatus.SENT }
        store.close()
    }

    private companion object {
        const val SENDER = "+15550102030"
        const val OWN = "+15550109999"
        const val OTHER = "+15550107070"
    }
}
