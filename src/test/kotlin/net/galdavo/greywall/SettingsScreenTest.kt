/*
 * Opens the Settings screen inside MainActivity and checks each setting's effect, both as stored
 * in GreywallController and in what the app does afterwards. settings opens the screen; tap waits
 * for a label, scrolls to it and clicks; await polls in real time, since Compose's own waitUntil
 * reads Robolectric's frozen clock. Effects are read back through the controller, a pixel of the
 * rendered root, the SMS provider's inbox and GreywallStore's spam list. Only the telephony
 * providers are installed here, without the SMS role or the carrier.
 */
package net.galdavo.greywall

import android.provider.Telephony
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.util.concurrent.TimeUnit
import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.ThemeColorRole
import net.galdavo.greywall.start.Phone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on first use inside a test body, which always comes after phone() has installed the
     * providers.
     */
    private val controller by lazy { GreywallController(app) }

    @Before
    fun phone() = Phone.installProviders()

    /** Opens Settings in the running app and runs [steps] on it. */
    private fun settings(steps: ComposeUiTest.() -> Unit) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runComposeUiTest {
            setContent(activity.content!!)
            onNodeWithText("Menu").performClick()
            // onNodeWithText would fail if several nodes carry Settings, so index 0 takes the
            // first match.
            onAllNodesWithText("Settings")[0].performClick()
            waitForIdle()
            steps()
        }
    }

    /**
     * Waits in real time (Robolectric's clock, which Compose's waitUntil reads, stands still)
     * while the app's background work and recompositions run.
     */
    private fun ComposeUiTest.await(condition: () -> Boolean) {
        // Calling waitForIdle inside the loop lets pending recompositions finish between polls;
        // the check gives up after 10 s of real time.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            waitForIdle()
        }
    }

    private fun ComposeUiTest.tap(text: String) {
        await { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling first lets options far down the scrolling settings list be clicked as well.
        onNodeWithText(text).performScrollTo().performClick()
        waitForIdle()
    }

    /**
     * Samples the pixel two in from the bottom-right corner of the whole screen, a spot the tests
     * compare against each theme's background colour.
     */
    private fun ComposeUiTest.backgroundPixel(): Color =
        onRoot().captureToImage().toPixelMap().let { it[it.width - 2, it.height - 2] }

    /**
     * Lists the address of each row in the provider's SMS inbox; the !! makes the test fail if the
     * query returns no cursor.
     */
    private fun inbox(): List<String> =
        app.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, arrayOf("address"), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    /**
     * Opens a fresh GreywallStore for each call and closes it through use, so every read sees what
     * is stored at that moment.
     */
    private fun spamSenders() = GreywallStore(app).use { store -> store.listSpam().map { it.sender } }

    @Test
    fun choosingABuiltInThemeStoresItAndTheAppTakesIt() = settings {
        tap("System (dynamic colour)")
        tap("Ocean")
        // The stored name carries the Light variant of Ocean, and the background pixel must then
        // change to that theme's colour once the screen is redrawn.
        await { controller.selectedTheme() == "Ocean Light" }
        await { backgroundPixel() == Color(0xFFF5FAFF) }
    }

    @Test
    fun copyingTheCurrentThemeToCustomKeepsItsColours() {
        // Set before the activity starts, so the first frame is already drawn in Ocean Dark, as
        // the first assertion checks.
        controller.setSelectedTheme("Ocean Dark")
        settings {
            assertEquals(Color(0xFF06141B), backgroundPixel())
            tap("Copy current theme to Custom")
            await { controller.selectedTheme() == "Custom Dark" }
            // The copied palette stores the background as the hex string #06141B, the same colour
            // as Color(0xFF06141B) without its alpha byte.
            assertEquals("#06141B", controller.customThemePalette().color(ThemeColorRole.BACKGROUND))
            // The Custom section shows once Custom is in use; the screen is painted as before.
            await { onAllNodesWithText("Main text").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(Color(0xFF06141B), backgroundPixel())
        }
    }

    @Test
    fun blacklistModeLetsAStrangersSmsIntoTheInbox() = settings {
        tap("Blacklist: everyone but blocked senders reaches the inbox")
        await { controller.filterMode().name == "BLACKLIST" }
        // The assertions that follow run straight away, so they rely on deliverSms having filed
        // the message by the time it returns.
        Phone.deliverSms(app, "+15559990000", "Hello from nowhere")
        assertEquals(listOf("+15559990000"), inbox())
        assertEquals(emptyList<String>(), spamSenders())
    }

    @Test
    fun aTemporaryOpenWindowAdmitsStrangersUntilItCloses() = settings {
        tap("Open temporarily")
        tap("1 hour")
        // The Close button appears only once the window is open, so its presence shows the
        // one-hour window has started.
        await { onAllNodesWithText("Close").fetchSemanticsNodes().isNotEmpty() }
        Phone.deliverSms(app, "+15559990001", "While open")
        tap("Close")
        await { controller.temporaryOpenUntil() == null }
        Phone.deliverSms(app, "+15559990002", "After closing")
        // Only the sender from inside the window reaches the inbox; the one after closing is held
        // as spam.
        assertEquals(listOf("+15559990001"), inbox())
        assertEquals(listOf("+15559990002"), spamSenders())
    }

    @Test
    fun shorterSpamRetentionCleansUpWithTheNewCutoff() {
        val now = System.currentTimeMillis()
        GreywallStore(app).use { store ->
            store.insertSpam(SpamMessage(sender = "+15559990003", body = "Old", receivedAtEpochMillis = now - TimeUnit.DAYS.toMillis(10), transport = TransportKind.SMS))
            store.insertSpam(SpamMessage(sender = "+15559990004", body = "New", receivedAtEpochMillis = now - TimeUnit.DAYS.toMillis(2), transport = TransportKind.SMS))
        }
        settings {
            tap("Keep spam")
            tap("7 days")
            // No cleanup is called directly, so changing the retention option must itself run the
            // purge with the new seven-day cutoff.
            await { spamSenders() == listOf("+15559990004") }
        }
    }

    @Test
    fun countryOverrideChangesHowALocalNumberIsNormalized() = settings {
        tap("Country")
        onNodeWithText("Search countries").performTextInput("kingdom")
        tap("United Kingdom")
        await { controller.countryOverride() == "GB" }
        // A London number typed without its country code; with the GB override it must become
        // +442079460000 in the blocked list.
        onNodeWithText("Sender number").performScrollTo().performTextInput("020 7946 0000")
        tap("Block")
        await { onAllNodesWithText("+442079460000 · blocked").fetchSemanticsNodes().isNotEmpty() }
    }
}
