/*
 * Checks how incoming SMS are routed when they arrive through the manifest's receivers, under a
 * plain Application. A message goes either to the provider's inbox with a notification, or to Spam
 * with none. The outcome depends on the filter mode, on number rules and on saved contacts. With
 * no mode set, these tests show unknown senders going to Spam. A refused provider write also ends
 * in Spam.
 */
package net.galdavo.greywall.telephony.receive

import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import net.galdavo.greywall.core.model.FilterMode
import net.galdavo.greywall.core.storage.FilterSettingsStore
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.start.Phone
import net.galdavo.greywall.telephony.contacts.ContactResolver
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver

/** A plain Application: the receivers come from the manifest; GreywallApplication's start has its own test. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmsDeliverReceiverTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Read anew on each access, so it reflects the notifications posted so far.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java).activeNotifications.toList()

    @Before
    fun setUp() = Phone.installProviders()

    /**
     * Each inbox row becomes "address|body|read" in _id order; read 0 means unread.
     */
    private fun inbox(): List<String> =
        app.contentResolver.query(Uri.parse("content://sms/inbox"), arrayOf("address", "body", "read"), null, null, "_id")!!
            .use { c -> buildList { while (c.moveToNext()) add("${c.getString(0)}|${c.getString(1)}|${c.getInt(2)}") } }

    /**
     * Opens and closes its own store on each call, and sorts the list so that assertions do not
     * depend on insertion order.
     */
    private fun spam(): List<String> = GreywallStore(app).use { store -> store.listSpam().map { "${it.sender}|${it.body}" }.sorted() }

    @Test
    fun smsFromSavedContactLandsInInboxWithNotification() {
        // The contact is saved in national format with region US and still matches the E.164
        // sender +15551230001, so the notification title is the contact's name.
        ContactResolver(app).addContact("Ann", "(555) 123-0001", "US")
        Phone.deliverSms(app, "+15551230001", "Hello")

        assertEquals(listOf("+15551230001|Hello|0"), inbox())
        assertEquals(emptyList<String>(), spam())
        val posted = notifications.single()
        assertEquals("Ann", posted.notification.extras.getCharSequence("android.title").toString())
        assertEquals("Hello", posted.notification.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun unknownSenderInWhitelistModeGoesToSpamWithoutNotification() {
        Phone.deliverSms(app, "+15559990000", "Buy now")

        assertEquals(emptyList<String>(), inbox())
        assertEquals(listOf("+15559990000|Buy now"), spam())
        assertEquals(0, notifications.size)
    }

    @Test
    fun blockedSenderGoesToSpamInBlacklistMode() {
        // In blacklist mode only the BLOCK rule diverts: the blocked number goes to Spam and the
        // unknown one reaches the inbox unread.
        FilterSettingsStore(app).setMode(FilterMode.BLACKLIST)
        GreywallStore(app).use { it.setNumberRule("+15559990000", GreywallStore.NumberRule.BLOCK) }
        Phone.deliverSms(app, "+15559990000", "Buy now")
        Phone.deliverSms(app, "+15557770000", "Hi, new number")

        assertEquals(listOf("+15557770000|Hi, new number|0"), inbox())
        assertEquals(listOf("+15559990000|Buy now"), spam())
    }

    @Test
    fun gw1PartsAreRoutedOneByOneOtherPartsJoined() {
        // Parts beginning "GW1." are routed as separate messages; any other parts are joined in
        // order, so "Hello " and "world" become "Hello world". Both senders are unknown, so every
        // message lands in Spam.
        Phone.deliverSms(app, "+15559990000", "GW1.a", "GW1.b")
        Phone.deliverSms(app, "+15559990000", "Hello ", "world")

        assertEquals(listOf("+15559990000|GW1.a", "+15559990000|GW1.b", "+15559990000|Hello world"), spam())
    }

    @Test
    fun messageTheSmsStoreRefusesGoesToSpamWithoutNotification() {
        FilterSettingsStore(app).setMode(FilterMode.BLACKLIST)
        // This provider throws on every insert. Even in blacklist mode, where an unknown sender
        // would reach the inbox, the message must fall back to Spam without a notification.
        ShadowContentResolver.registerProviderInternal("sms", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
            override fun getType(u: Uri) = null
            override fun insert(u: Uri, v: ContentValues?): Uri = throw SecurityException("SMS store refused the write")
            override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        })

        Phone.deliverSms(app, "+15557770000", "Hi")

        assertEquals(listOf("+15557770000|Hi"), spam())
        assertEquals(0, notifications.size)
    }
}
