package net.galdavo.greywall.start

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony
import com.android.providers.contacts.ContactsProvider
import com.android.providers.telephony.SmsMmsProvider
import java.io.ByteArrayOutputStream
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowContentResolver

/**
 * The phone around the app: its own providers (the stand-ins in stubs/), the SMS_DELIVER broadcast
 * it sends the default SMS app for an incoming text, and what it shows (notifications, alarms).
 */
object Phone {
    /** Makes Greywall the default SMS app and grants it the permissions its manifest asks for. */
    fun grantSmsRole(app: Application) {
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        // requestedPermissions is null when the manifest asks for none, hence orEmpty below.
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*requested.orEmpty())
    }

    fun installProviders() {
        // One provider for the three authorities: it must know them all, or openFile refuses a part URI.
        val telephony = Robolectric.buildContentProvider(SmsMmsProvider::class.java).create("sms;mms;mms-sms").get()
        listOf("sms", "mms", "mms-sms").forEach { ShadowContentResolver.registerProviderInternal(it, telephony) }
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    }

    /**
     * Broadcasts SMS_DELIVER with one 3GPP PDU per part (more than one make a concatenated SMS) and
     * waits until the receivers have finished their work.
     */
    fun deliverSms(app: Application, from: String, vararg parts: String, sentAtMillis: Long = System.currentTimeMillis()) {
        val intent = Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
            .setPackage(app.packageName)
            .putExtra("pdus", parts.mapIndexed { i, part -> deliverPdu(from, part, sentAtMillis, i + 1, parts.size) }.toTypedArray())
            .putExtra("format", "3gpp")
        // The app is given BROADCAST_SMS so a receiver guarded by that permission still gets the
        // broadcast.
        shadowOf(app).grantPermissions(android.Manifest.permission.BROADCAST_SMS)
        app.sendBroadcast(intent)
        finishBroadcast(app, intent)
    }

    /** Runs the receivers of a sent broadcast and waits for those that went async to finish. */
    fun finishBroadcast(app: Application, intent: Intent) {
        // Idling first runs the receivers; the second idle runs whatever their async work posted
        // back to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).getReceiversForIntent(intent).map { shadowOf(it) }.filter { it.wentAsync() }.forEach {
            // Waits up to 20 s for each receiver that called goAsync. A receiver that never
            // finishes throws TimeoutException.
            Shadow.extract<ShadowBroadcastPendingResult>(it.originalPendingResult).future.get(20, TimeUnit.SECONDS)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) in UCS-2, with a concatenation header when [total] > 1. */
    fun deliverPdu(from: String, text: String, sentAtMillis: Long, seq: Int = 1, total: Int = 1): ByteArray =
        ByteArrayOutputStream().apply {
            write(0x00) // no SMSC address
            // Bit 6 (0x40) is TP-UDHI: the user data starts with the concatenation header.
            write(if (total > 1) 0x44 else 0x04) // SMS-DELIVER, no more messages, UDHI for parts
            val digits = from.filter(Char::isDigit)
            if (from.any(Char::isLetter)) {
                // An alphanumeric sender (e.g. "MyBank"), in GSM 7-bit characters.
                write((from.length * 7 + 3) / 4)
                // 0xD0 marks an alphanumeric address.
                write(0xD0)
                write(septets(from))
            } else {
                write(digits.length)
                // 0x91 marks an international number, used for a leading '+'.
                write(if (from.startsWith("+")) 0x91 else 0x81)
                // An odd digit count is padded with F, since semiOctets needs pairs. For example,
                // "12345" becomes "12345F", which gives 0x21 0x43 0xF5.
                write(semiOctets(if (digits.length % 2 == 1) digits + "F" else digits))
            }
            write(0x00) // TP-PID
            write(0x08) // TP-DCS: UCS-2
            val t = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(sentAtMillis), ZoneOffset.UTC)
            // Service centre timestamp in UTC with a zero zone field; the year is taken mod 100,
            // so 2025 is written as 25.
            write(semiOctets("%02d%02d%02d%02d%02d%02d00".format(t.year % 100, t.monthValue, t.dayOfMonth, t.hour, t.minute, t.second)))
            // UDH: header length 5, IEI 0 (concatenation with an 8-bit reference), IE length 3, a
            // reference 0x2A shared by every part, then total and sequence. Total and sequence are
            // one byte each, so above 255 parts they wrap.
            val header = if (total > 1) byteArrayOf(5, 0, 3, 0x2A, total.toByte(), seq.toByte()) else ByteArray(0)
            val body = text.toByteArray(Charsets.UTF_16BE)
            // With UCS-2, TP-UDL counts octets, header included. For example, "Hi" as one part
            // gives 0 + 4 = 4.
            write(header.size + body.size)
            write(header)
            write(body)
        }.toByteArray()

    /** Digits two to an octet, low nibble first. */
    private fun semiOctets(digits: String): ByteArray =
        digits.chunked(2).map { pair -> ((pair[1].digitToInt(16) shl 4) or pair[0].digitToInt(16)).toByte() }.toByteArray()

    /** Letters and digits (the same codes in the GSM 7-bit alphabet) packed 7 bits each, low bits first. */
    private fun septets(text: String): ByteArray = ByteArrayOutputStream().apply {
        // Bits collect low first. Characters above code 127 would spill into the next septet, so
        // only plain letters and digits pack correctly.
        var bits = 0
        var count = 0
        text.forEach { char ->
            bits = bits or (char.code shl count)
            count += 7
            while (count >= 8) {
                write(bits and 0xFF)
                bits = bits ushr 8
                count -= 8
            }
        }
        // Leftover bits fill a last octet. For "MyBank", 42 bits give 5 full octets plus 2 bits,
        // so 6 octets in all.
        if (count > 0) write(bits)
    }.toByteArray()

    fun printRows(app: Application, uri: String) {
        // A null cursor, as for an unknown authority, prints nothing.
        app.contentResolver.query(Uri.parse(uri), null, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                println("  " + cursor.columnNames.indices.joinToString(" ") { "${cursor.getColumnName(it)}=${cursor.getString(it)}" })
            }
        }
    }

    fun printNotifications(app: Application) {
        app.getSystemService(NotificationManager::class.java).activeNotifications.forEach { posted ->
            val extras = posted.notification.extras
            println(
                "  notification tag=${posted.tag} title=${extras.getCharSequence(Notification.EXTRA_TITLE)} " +
                    "text=${extras.getCharSequence(Notification.EXTRA_TEXT)} " +
                    "actions=${posted.notification.actions.orEmpty().map { it.title }}",
            )
        }
    }

    fun printAlarms(app: Application) {
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach { alarm ->
            println(
                "  alarm type=${alarm.type} every=${alarm.interval / 60_000} min " +
                    "-> ${alarm.operation?.let { shadowOf(it).savedIntent.component?.className }}",
            )
        }
    }
}
