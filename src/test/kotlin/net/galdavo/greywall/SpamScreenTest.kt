/*
 * Delivers four SMS from unknown senders, so they are held as spam, then uses the Spam screen to
 * restore one, allow one sender, block another and delete the rest. Each effect is checked through
 * the SMS provider or GreywallController rather than only on screen. act scrolls the lazy list to
 * the card's key and clicks the button on the card showing the given body. Waits go through
 * waitUntilShown, because onGreywall pauses the Compose clock.
 */
package net.galdavo.greywall

import android.provider.Telephony
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiSenderRule
import net.galdavo.greywall.start.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SpamScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller by lazy { GreywallController(app) }

    @Before
    fun phone() = greywallPhone()

    private fun inbox(address: String): List<String> =
        app.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, arrayOf("body"), "address = ?", arrayOf(address), null)!!
            .use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }

    /** Clicks [label] on the card of the spam message [body]. */
    private fun ComposeUiTest.act(label: String, body: String) {
        // The list key is "spam:" followed by the id of the spam item with that body; first throws
        // if no such item exists.
        onNode(hasScrollToKeyAction()).performScrollToKey("spam:${controller.spam().first { it.body == body }.id}")
        // The button's parent must have a child showing the body, so this picks the button on that
        // card rather than the same label on another card.
        onNode(hasText(label) and hasParent(hasAnyChild(hasText(body)))).performClick()
    }

    @Test
    fun restoreAllowBlockAndDeleteAllActOnTheHeldMessages() {
        Phone.deliverSms(app, "+15559990001", "Win a prize")
        Phone.deliverSms(app, "+15559990002", "Cheap loans")
        Phone.deliverSms(app, "+15559990003", "Buy now")
        Phone.deliverSms(app, "+15559990004", "Last chance")
        onGreywall {
            openScreen("Spam")
            waitFor("Last chance")

            act("Restore", "Win a prize")
            // Restore must put the body into the provider's inbox for that sender before the card
            // is expected to disappear.
            waitUntilShown { inbox("+15559990001") == listOf("Win a prize") }
            waitGone("Win a prize")

            act("Allow", "Cheap loans")
            waitUntilShown { UiSenderRule("+15559990002", UiSenderRule.Rule.ALLOW) in controller.senderRules() }
            Phone.deliverSms(app, "+15559990002", "Second offer")
            // Once the sender is allowed, a new SMS from them goes straight to the inbox, as filed
            // by the time deliverSms returns.
            assertTrue("Second offer" in inbox("+15559990002"))

            act("Block", "Buy now")
            waitUntilShown { UiSenderRule("+15559990003", UiSenderRule.Rule.BLOCK) in controller.senderRules() }

            onNodeWithText("Delete all").performClick()
            waitFor("No spam")
            // Delete all empties the controller's spam list itself, not just the screen.
            assertEquals(emptyList<Any>(), controller.spam())
        }
    }
}
