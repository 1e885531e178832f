package net.galdavo.greywall.start

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.android.internal.telephony.ISms
import com.android.phone.CarrierSmsService
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import net.galdavo.greywall.telephony.mms.MmsPduCodec
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSmsManager

/**
 * The host playing the carrier: its SMS service, the WAP push of an MMS notification, and the MMS
 * service's answers, which are broadcasts of the PendingIntents the app handed to SmsManager.
 */
object Carrier {
    /** This phone's own number, the recipient of the MMS the carrier delivers. */
    const val OWN_NUMBER = "+15550100000"

    /** A 1x1 PNG, the image of the MMS the carrier delivers. */
    val PNG: ByteArray = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==",
    )

    /** The last MMS the carrier pushed (its m-retrieve-conf), for a download the app asks for later. */
    private var lastMms: ByteArray? = null

    /** The carrier's SMS service (SmsManager asks it before dividing a text), and the phone's own number. */
    fun install() {
        // Registered under "isms", the binder name SmsManager uses for its SMS service.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, CarrierSmsService())
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)).setLine1Number(OWN_NUMBER)
        // Cleared so that an MMS pushed in an earlier run is never offered to a later download.
        lastMms = null
    }

    fun smsManager(context: Context): ShadowSmsManager =
        Shadow.extract(context.getSystemService(SmsManager::class.java))

    /** An m-notification-ind from [from] pointing at [location]. */
    fun notificationPdu(from: String, location: String, transactionId: String = "T${location.hashCode()}"): ByteArray =
        ByteArrayOutputStream().apply {
            // The transaction id defaults to one derived from the location, so different locations
            // give different ids.
            write(byteArrayOf(0x8C.toByte(), 0x82.toByte(), 0x98.toByte()))
            text(transactionId)
            write(byteArrayOf(0x8D.toByte(), 0x93.toByte(), 0x89.toByte()))
            from(from)
            write(byteArrayOf(0x8A.toByte(), 0x80.toByte(), 0x8E.toByte(), 0x02, 0x10, 0x00, 0x83.toByte()))
            text(location)
        }.toByteArray()

    /**
     * An m-retrieve-conf from [from] to [to] holding [text] and the PNG: MmsPduCodec's send request
     * with the retrieve-conf type and a From address.
     */
    fun retrieveConfPdu(from: String, to: List<String>, text: String): ByteArray {
        val parts = listOf(
            MmsPduCodec.Part("text/plain", "text.txt", text.toByteArray()),
            MmsPduCodec.Part("image/png", "image.png", PNG),
        )
        // The send request supplies the recipients, the parts and the SMIL that withSmilForCarrier
        // adds; only its header is rewritten below.
        val sendReq = MmsPduCodec.composeSendRequest(to, "R${text.hashCode()}", null, MmsPduCodec.withSmilForCarrier(parts))
        // Throws NoSuchElementException when the send request lacks this sequence.
        val insertAddress = sendReq.indexOfSequence(byteArrayOf(0x89.toByte(), 0x01, 0x81.toByte()))
        return ByteArrayOutputStream().apply {
            // The first two bytes of the send request are replaced, and everything up to the match
            // is copied after them.
            write(byteArrayOf(0x8C.toByte(), 0x84.toByte()))
            write(sendReq, 2, insertAddress - 2)
            // The match's first byte is kept, its two following bytes give way to the From value,
            // and the rest is copied unchanged.
            write(0x89)
            from(from)
            write(sendReq, insertAddress + 3, sendReq.size - insertAddress - 3)
        }.toByteArray()
    }

    /**
     * Delivers an MMS WAP push as the system does and waits for the app to handle it. Robolectric
     * registers manifest receivers with their actions only, so the push goes without its type
     * (application/vnd.wap.mms-message).
     */
    fun wapPush(context: Context, pdu: ByteArray) {
        val intent = Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setPackage(context.packageName).putExtra("data", pdu)
        context.sendBroadcast(intent)
        // Returns only after the receivers of the push have finished, including any that went
        // async.
        settle(context, intent)
    }

    /**
     * Answers the last download request: writes [pdu] into the URI it named, then reports
     * [resultCode]. False when no download was requested.
     */
    fun answerDownload(context: Context, pdu: ByteArray?, resultCode: Int): Boolean {
        val request = smsManager(context).lastDownloadedMultimediaMessageParams ?: return false
        // Cleared before answering, so a second call without a new request returns false.
        smsManager(context).clearLastDownloadedMultimediaMessageParams()
        // Written before the intent fires, so the app finds the PDU when it handles the result. A
        // null pdu leaves the URI untouched.
        pdu?.let { bytes -> context.contentResolver.openOutputStream(request.contentUri)!!.use { it.write(bytes) } }
        fire(context, request.downloadedIntent!!, resultCode)
        return true
    }

    /** Answers the last MMS send request with [resultCode]; false when there was none. */
    fun answerMmsSend(context: Context, resultCode: Int): Boolean {
        val request = smsManager(context).lastSentMultimediaMessageParams ?: return false
        smsManager(context).clearLastSentMultimediaMessageParams()
        fire(context, request.sentIntent!!, resultCode)
        return true
    }

    /**
     * Answers every part of the last SMS send with [resultCode], and on success reports each part
     * delivered too; false when there was none.
     */
    fun answerSmsSend(context: Context, resultCode: Int): Boolean {
        val request = smsManager(context).lastSentMultipartTextMessageParams ?: return false
        smsManager(context).clearLastSentMultipartTextMessageParams()
        // Each part's sent intent fires in order. Delivery reports follow only on success, after
        // all the sent reports.
        request.sentIntents.orEmpty().forEach { fire(context, it, resultCode) }
        if (resultCode == Activity.RESULT_OK) request.deliveryIntents.orEmpty().forEach { fire(context, it, resultCode) }
        return true
    }

    /**
     * An incoming MMS from [from] to this phone: the WAP push of its notification, then, when the app
     * asks for it, the message with [text] and the PNG; sent to [others] as well, it is a group MMS.
     */
    fun deliverMms(context: Context, from: String, text: String, others: List<String> = emptyList()) {
        // A fresh location on each call gives each push its own default transaction id.
        wapPush(context, notificationPdu(from, "http://mmsc.example/${System.nanoTime()}"))
        // Kept so that answerSends can serve a download the app asks for later.
        lastMms = retrieveConfPdu(from, listOf(OWN_NUMBER) + others, text)
        val downloaded = answerDownload(context, lastMms, Activity.RESULT_OK)
        println(if (downloaded) "  MMS from $from downloaded" else "  MMS from $from: no download asked")
    }

    /**
     * Answers a pending download (with the last MMS pushed, or a failure), the last MMS send and the
     * last SMS send: sent (and delivered), or failed.
     */
    fun answerSends(context: Context, ok: Boolean) {
        // On failure no PDU is written and the download gets an MMS error code. The three answers
        // are independent, and each may find nothing to answer.
        val download = answerDownload(context, lastMms.takeIf { ok }, if (ok) Activity.RESULT_OK else SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS)
        val mms = answerMmsSend(context, if (ok) Activity.RESULT_OK else SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS)
        val sms = answerSmsSend(context, if (ok) Activity.RESULT_OK else SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        println("  answered ${if (ok) "sent" else "failed"}: MMS download ${if (download) "yes" else "none"}, MMS send ${if (mms) "yes" else "none"}, SMS send ${if (sms) "yes" else "none"}")
    }

    /** Sends [pendingIntent] as its holder (the carrier, the notification shade) does, and waits for the app. */
    fun fire(context: Context, pendingIntent: PendingIntent, resultCode: Int = 0, fillIn: Intent? = null) {
        pendingIntent.send(context, resultCode, fillIn)
        // savedIntent is the intent the PendingIntent wraps; settle uses it to find the receivers
        // to wait for.
        settle(context, shadowOf(pendingIntent).savedIntent)
    }

    /** Runs the main looper, then waits for the work the receivers of [intent] took off it (goAsync). */
    private fun settle(context: Context, intent: Intent) {
        // Idling first lets each receiver run onReceive, so wentAsync reflects whether it called
        // goAsync.
        shadowOf(Looper.getMainLooper()).idle()
        val app = shadowOf(context.applicationContext as Application)
        // Robolectric matches an intent naming its receiver class only when broadcasting it.
        val receivers = intent.component?.let { component ->
            app.registeredReceivers.map { it.broadcastReceiver }.filter { it.javaClass.name == component.className }
        } ?: app.getReceiversForIntent(intent)
        // Each async receiver gets up to 20 seconds; a longer one makes get throw
        // TimeoutException.
        receivers.map { shadowOf(it) }
            .filter { it.wentAsync() }
            .forEach { Shadow.extract<ShadowBroadcastPendingResult>(it.originalPendingResult).future.get(20, TimeUnit.SECONDS) }
        // Idled again to run anything posted to the main looper while waiting.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ByteArrayOutputStream.text(value: String) {
        // Each text value is its bytes followed by a zero terminator.
        write(value.toByteArray())
        write(0)
    }

    /** A From value holding an address: length, address-present token, the address text. */
    private fun ByteArrayOutputStream.from(address: String) {
        val bytes = "$address/TYPE=PLMN".toByteArray()
        // Example: "+15550100000/TYPE=PLMN" is 22 bytes, so the length byte is 24, counting the
        // token byte and the trailing zero. write(Int) keeps only the low eight bits.
        write(bytes.size + 2)
        write(0x80)
        write(bytes)
        write(0)
    }

    /**
     * Returns the first match. When the sequence is absent or longer than the array, first throws.
     */
    private fun ByteArray.indexOfSequence(sequence: ByteArray): Int =
        (0..size - sequence.size).first { start -> sequence.indices.all { this[start + it] == sequence[it] } }
}
