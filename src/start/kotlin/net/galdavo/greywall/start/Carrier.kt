package net.galdavo.greywall.start

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import com.android.internal.telephony.ISms
import com.android.phone.CarrierSmsService
import java.io.ByteArrayOutputStream
import net.galdavo.greywall.telephony.mms.MmsPduCodec
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSmsManager

/**
 * The host playing the carrier: its SMS service, the WAP push of an MMS notification, and the MMS
 * service's answers, which are broadcasts of the PendingIntents the app handed to SmsManager.
 */
object Carrier {
    /** A 1x1 PNG, the image of the MMS the carrier delivers. */
    val PNG: ByteArray = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==",
    )

    /** The carrier's SMS service (SmsManager asks it before dividing a text). */
    fun install() = ShadowServiceManager.addBinderService("isms", ISms::class.java, CarrierSmsService())

    fun smsManager(context: Context): ShadowSmsManager =
        Shadow.extract(context.getSystemService(SmsManager::class.java))

    /** An m-notification-ind from [from] pointing at [location]. */
    fun notificationPdu(from: String, location: String, transactionId: String = "T${location.hashCode()}"): ByteArray =
        ByteArrayOutputStream().apply {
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
        val sendReq = MmsPduCodec.composeSendRequest(to, "R${text.hashCode()}", null, MmsPduCodec.withSmilForCarrier(parts))
        val insertAddress = sendReq.indexOfSequence(byteArrayOf(0x89.toByte(), 0x01, 0x81.toByte()))
        return ByteArrayOutputStream().apply {
            write(byteArrayOf(0x8C.toByte(), 0x84.toByte()))
            write(sendReq, 2, insertAddress - 2)
            write(0x89)
            from(from)
            write(sendReq, insertAddress + 3, sendReq.size - insertAddress - 3)
        }.toByteArray()
    }

    /**
     * Delivers an MMS WAP push as the system does. Robolectric registers manifest receivers with
     * their actions only, so the push goes without its type (application/vnd.wap.mms-message).
     */
    fun wapPush(context: Context, pdu: ByteArray) {
        context.sendBroadcast(
            Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setPackage(context.packageName)
                .putExtra("data", pdu),
        )
    }

    /** Answers the last download request: writes [pdu] into the URI it named, then reports [resultCode]. */
    fun answerDownload(context: Context, pdu: ByteArray?, resultCode: Int) {
        val request = checkNotNull(smsManager(context).lastDownloadedMultimediaMessageParams) { "no MMS download requested" }
        smsManager(context).clearLastDownloadedMultimediaMessageParams()
        pdu?.let { bytes -> context.contentResolver.openOutputStream(request.contentUri)!!.use { it.write(bytes) } }
        request.downloadedIntent!!.send(context, resultCode, null)
    }

    /** Answers the last MMS send request with [resultCode]. */
    fun answerSend(context: Context, resultCode: Int) {
        val request = checkNotNull(smsManager(context).lastSentMultimediaMessageParams) { "no MMS send requested" }
        smsManager(context).clearLastSentMultimediaMessageParams()
        request.sentIntent!!.send(context, resultCode, null)
    }

    /** Runs the main looper until [done] holds: the receivers finish their work on their own threads. */
    fun await(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for the app" }
            Thread.sleep(20)
        }
    }

    private fun ByteArrayOutputStream.text(value: String) {
        write(value.toByteArray())
        write(0)
    }

    /** A From value holding an address: length, address-present token, the address text. */
    private fun ByteArrayOutputStream.from(address: String) {
        val bytes = "$address/TYPE=PLMN".toByteArray()
        write(bytes.size + 2)
        write(0x80)
        write(bytes)
        write(0)
    }

    private fun ByteArray.indexOfSequence(sequence: ByteArray): Int =
        (0..size - sequence.size).first { start -> sequence.indices.all { this[start + it] == sequence[it] } }
}
