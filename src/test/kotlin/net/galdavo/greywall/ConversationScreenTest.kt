/*
 * Covers the conversation screen under Robolectric: read marking, message deletion, reactions,
 * drafts and sending, oversized attachments, new conversations, shared text and one's own contact
 * card. Each test seeds the provider, starts MainActivity through onApp and drives its Compose
 * content. Results are checked in the SMS provider rows or in the SmsManager that Carrier returns.
 * Waiting goes through await, which advances the main looper step by step. One test uses
 * onGreywall instead, to keep the app's own clock.
 */
package net.galdavo.greywall

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Telephony
import android.telephony.TelephonyManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.time.Duration
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.MyContactCard
import net.galdavo.greywall.start.Carrier
import net.galdavo.greywall.start.Phone
import net.galdavo.greywall.telephony.contacts.ContactResolver
import net.galdavo.greywall.telephony.mms.MmsPduCodec
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Ann's number, added as a contact before each test and used as the conversation address.
     */
    private val ann = "+15551230001"

    /** Recent enough that the app's background history sweep keeps it. */
    private val recent = System.currentTimeMillis() - 60_000L

    @Before
    fun phone() {
        // Installs the telephony providers and the carrier and makes the app the SMS role holder
        // before Ann is added as a named contact.
        Phone.installProviders()
        Carrier.install()
        Phone.grantSmsRole(app)
        ContactResolver(app).addContact("Ann", ann, "US")
    }

    /**
     * Body and read flag of every SMS row, in provider order; the flag is 1 once the row is marked
     * read.
     */
    private fun smsRows(): List<Pair<String, Int>> =
        app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("body", "read"), null, null, null)!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) to cursor.getInt(1) else null }.toList()
        }

    /** Starts the app (with [intent] as its launch intent) and runs [steps] on its screen. */
    private fun onApp(intent: Intent? = null, steps: ComposeUiTest.(Activity) -> Unit) {
        // setup() takes the activity through creation; its content lambda must then be set, as it
        // is hosted on the test's own Compose host.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        runComposeUiTest {
            setContent(activity.content!!)
            steps(activity)
        }
    }

    /**
     * Waits until [done] holds, running the main looper (the app's observers and receivers) meanwhile;
     * Compose's own waitUntil reads Robolectric's clock, which stands still, and never times out.
     */
    private fun ComposeUiTest.await(done: () -> Boolean) {
        // Each round advances looper time by 50 ms and sleeps 20 ms of real time; after 300
        // rounds, 15 seconds of looper time, it fails with 'timed out'.
        repeat(300) {
            // Checked before any idling, so a condition that already holds returns at once.
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            waitForIdle()
            Thread.sleep(20)
        }
        error("timed out")
    }

    /** Lets the app work for a while, for checks that nothing happens. */
    private fun ComposeUiTest.settle() {
        var rounds = 0
        // The condition first holds on the 26th call, so settle lets 25 rounds, 1.25 seconds of
        // looper time, pass with nothing expected to change.
        await { ++rounds > 25 }
    }

    /**
     * Substring match, so a text also counts when it is part of a longer label.
     */
    private fun ComposeUiTest.shown(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.waitFor(text: String) = await { shown(text) }

    private fun ComposeUiTest.openAnn() {
        waitFor("Ann")
        onNodeWithText("Ann").performClick()
        waitFor("Message")
    }

    private fun ComposeUiTest.type(field: String, text: String) =
        onNode(hasSetTextAction() and hasText(field)).performTextInput(text)

    @Test
    fun openedConversationShowsItsMessagesAndIsMarkedReadOnlyWhileTheScreenIsOn() {
        TelephonyRepository(app).restoreIncoming(ann, "Hello there", recent)
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // The screen starts out off, so opening the conversation must leave the message unread.
        power.setIsInteractive(false)
        onApp {
            openAnn()
            waitFor("Hello there")
            settle()
            // Shown on screen, but read is still 0 after settling.
            assertEquals(listOf("Hello there" to 0), smsRows())

            power.setIsInteractive(true)
            // Sets both the interactive flag and the screen-on broadcast, so the app sees the
            // screen on either way.
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            await { smsRows() == listOf("Hello there" to 1) }
        }
    }

    @Test
    fun deletedMessageLeavesTheProviderAndTheScreen() {
        TelephonyRepository(app).restoreIncoming(ann, "Delete me", recent)
        onApp {
            openAnn()
            onNodeWithText("Delete me").performTouchInput { longClick() }
            onNodeWithText("Delete message").performClick()
            onNodeWithText("Delete message?").assertExists()
            onNodeWithText("Delete").performClick()
            // Checks the provider first and then the screen, as either may update after the dialog
            // closes.
            await { smsRows().isEmpty() }
            await { !shown("Delete me") }
        }
    }

    @Test
    fun reactionIsStoredAndShownOnTheMessage() {
        TelephonyRepository(app).restoreIncoming(ann, "Dinner at 8?", recent)
        onApp {
            openAnn()
            onNodeWithText("Dinner at 8?").performTouchInput { longClick() }
            // Typed into the emoji search that the long press opened.
            type("Search emoji", "thumbs up")
            onNodeWithText("👍").performClick()
            // The bubble shows the reaction on its own line (the carrier's copy says "Reacted 👍 to: …").
            await { !shown("Message actions") && onAllNodes(hasText("👍")).fetchSemanticsNodes().size == 1 }
        }
    }

    @Test
    fun draftIsKeptWhenLeavingAndTheSentTextGoesOutAsOneSms() {
        val controller = GreywallController(app)
        TelephonyRepository(app).restoreIncoming(ann, "Where are you?", recent)
        onApp {
            openAnn()
            type("Message", "On my way")
            onNodeWithText("Back").performClick()
            // await allows for the draft being saved some time after Back.
            await { controller.draftBody(ann) == "On my way" }

            openAnn()
            onNode(hasSetTextAction() and hasText("On my way")).assertExists()
            onNodeWithText("Send").performClick()
            // The outbox row is written before the text is handed to SmsManager.
            await { "On my way" to 1 in smsRows() && Carrier.smsManager(app).lastSentMultipartTextMessageParams != null }
            // A single part: the short text is not split.
            assertEquals(listOf("On my way"), Carrier.smsManager(app).lastSentMultipartTextMessageParams.parts)
            // Sending clears the saved draft.
            assertEquals("", controller.draftBody(ann))
        }
    }

    @Test
    fun oversizedAttachmentAsksFirstAndCancelSendsNothing() {
        TelephonyRepository(app).restoreIncoming(ann, "Send the photo", recent)
        // 400,000 bytes of filler under a .jpg name, enough to bring up the size warning the test
        // waits for.
        val photo = File(app.filesDir, "photo.jpg").apply { writeBytes(ByteArray(400_000) { it.toByte() }) }
        onApp { activity ->
            openAnn()
            onNodeWithText("Attach").performClick()
            // Takes the picker launch made by Attach and answers it as a successful result
            // carrying the photo's file URI.
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            waitFor("photo.jpg")
            onNodeWithText("Send").performClick()
            waitFor("MMS attachment may be too large")
            onNodeWithText("Cancel").performClick()
            // Gives a send time to start, then checks that neither an MMS nor a text went out.
            settle()
            assertNull(Carrier.smsManager(app).lastSentMultimediaMessageParams)
            assertNull(Carrier.smsManager(app).lastSentMultipartTextMessageParams)
        }
    }

    @Test
    fun newConversationWithATypedNumberOpensIt() {
        onApp {
            onNodeWithText("New conversation").performClick()
            // A raw number typed into the contact search, which the Start button then opens.
            type("Search contacts", "+15551239999")
            onNodeWithText("Start").performClick()
            waitFor("Message")
            onNodeWithText("+15551239999").assertExists()
        }
    }

    @Test
    fun sharedTextOpensThePickerAndFillsTheComposerOfThePickedConversation() {
        // A plain-text ACTION_SEND, the launch intent a share from another app brings.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this")
        onApp(share) {
            // The share first opens the contact picker.
            waitFor("Search contacts")
            waitFor("Ann")
            onNodeWithText("Ann").performClick()
            waitFor("Message")
            onNode(hasSetTextAction() and hasText("Look at this")).assertExists()
        }
    }

    @Test
    fun myContactCardIsSentAsAVcardPartOnlyOnceSaved() {
        TelephonyRepository(app).restoreIncoming(ann, "Send me your card", recent)
        // Nothing saved, and no number of the phone's own for the card to fall back on.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number(null)
        // The app's own clock, so the snackbar stays up while it is looked for.
        onGreywall {
            waitUntilShown { shown("Ann") }
            onNodeWithText("Ann").performClick()
            waitUntilShown { shown("Contact card") }
            onNodeWithText("Contact card").performClick()
            waitUntilShown { shown("My card") }
            onNodeWithText("My card").performClick()
            waitUntilShown { shown("Add your contact card details in Settings before sending it") }
            // Send stays disabled while no card is saved.
            onNodeWithText("Send").assertIsNotEnabled()
            // The snackbar covers the composer's buttons while it shows.
            waitGone("Add your contact card details")

            // Saved through the controller while the screen stays open; the next pick of My card
            // reads it.
            GreywallController(app).setMyContactCard(MyContactCard("Me Myself", "+15550100000", ""))
            onNodeWithText("Contact card").performClick()
            waitUntilShown { shown("My card") }
            onNodeWithText("My card").performClick()
            waitUntilShown { shown("Me Myself.vcf") }
            onNodeWithText("Send").performClick()
            // The MMS is handed over by a content URI, whose PDU is read back and parsed.
            waitUntilShown { Carrier.smsManager(app).lastSentMultimediaMessageParams != null }
            val sent = Carrier.smsManager(app).lastSentMultimediaMessageParams.contentUri
            val pdu = app.contentResolver.openInputStream(sent)!!.use { it.readBytes() }
            // Exactly one part must be text/vcard, and its bytes must carry the saved name and
            // number.
            val card = MmsPduCodec.parseMessage(pdu).parts.single { it.contentType == "text/vcard" }
            assertTrue(String(card.data).let { "Me Myself" in it && "+15550100000" in it })
        }
    }
}
