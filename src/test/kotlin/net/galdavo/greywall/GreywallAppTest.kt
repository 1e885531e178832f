/*
 * Tests the main inbox screen against a seeded provider holding two direct SMS and one group MMS,
 * stamped relative to recent so that they order by age. runApp hosts the lazily built activity's
 * content and waits for the newest direct message before each test body runs. The tests cover the
 * Direct and Group split, a live incoming SMS and its notification, deleting a conversation, and
 * drafts and search.
 */
package net.galdavo.greywall

import android.app.NotificationManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.start.Phone
import net.galdavo.greywall.telephony.contacts.ContactResolver
import net.galdavo.greywall.telephony.mms.MmsPduCodec
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GreywallAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val telephony by lazy { TelephonyRepository(app) }
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }

    /** Recent enough that the app's background history sweep keeps it. */
    private val recent = System.currentTimeMillis() - 86_400_000L

    @Before
    fun phone() {
        Phone.installProviders()
        Phone.grantSmsRole(app)
        // Hi, then Lunch at noon, then the MMS, oldest to newest, all within the window the sweep
        // keeps.
        telephony.restoreIncoming("+15551230001", "Hi", recent + 1_000_000L)
        telephony.restoreIncoming("+15551230002", "Lunch at noon", recent + 2_000_000L)
        // An incoming MMS whose sender comes with two more addresses and whose only part is the
        // text 'Party'; the test expects it only in the Group inbox.
        telephony.persistMms(
            MmsPduCodec.Message(132, "+15551230003", listOf("+15551230004", "+15551230005"), "T1", null, null, 3_000L,
                listOf(MmsPduCodec.Part("text/plain", "text.txt", "Party".toByteArray()))),
            incoming = true,
            receivedAt = recent + 3_000_000L,
        )
    }

    private fun ComposeUiTest.showsSoon(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun runApp(block: ComposeUiTest.() -> Unit) = runComposeUiTest {
        setContent(activity.get().content!!)
        // Lunch at noon is the newest direct message, so its showing means the inbox has loaded.
        showsSoon("Lunch at noon")
        block()
    }

    @Test
    fun inboxesSplitDirectFromGroupShowANewSmsLiveAndItsNotificationOpensIt() = runApp {
        onNodeWithText("Hi").assertExists()
        // Party is the group MMS, absent from the Direct inbox that shows first.
        onNodeWithText("Party").assertDoesNotExist()
        onNodeWithText("Menu").performClick()
        onNodeWithText("Group").performClick()
        waitForIdle()
        onNodeWithText("Party").assertExists()
        onNodeWithText("Hi").assertDoesNotExist()
        onNodeWithText("Back").performClick()

        // The sender becomes a contact before the SMS arrives.
        ContactResolver(app).addContact("Ann", "+15551230009", "US")
        Phone.deliverSms(app, "+15551230009", "Are you free?")
        showsSoon("Are you free?")

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { it.contentIntent != null }
        activity.newIntent(shadowOf(notification.contentIntent).savedIntent)
        waitForIdle()
        // Hi is a row of the inbox list, so its absence shows that a conversation was opened in
        // place of the list.
        onNodeWithText("Hi").assertDoesNotExist()
    }

    @Test
    fun deletingASelectedConversationRemovesItFromTheProvider() = runApp {
        onNodeWithText("Lunch at noon").performTouchInput { longClick() }
        onNodeWithText("Delete").performClick()
        // The store reports once the provider rows are gone and the state has reloaded; the clock
        // stands still meanwhile, so the snackbar stays up.
        mainClock.autoAdvance = false
        showsSoon("Deleted 1 message record")
        onNodeWithText("Lunch at noon").assertDoesNotExist()
        // The remaining rows newest first: the group MMS, then Hi.
        assertEquals(listOf("Party", "Hi"), telephony.recentMessages(10).map { it.body })
    }

    @Test
    fun draftsListSavedDraftsAndSearchFindsAMessageByAWord() {
        GreywallController(app).saveDraft("+15551230001", "Bring the cake")
        runApp {
            onNodeWithText("Menu").performClick()
            onNodeWithText("Drafts").performClick()
            showsSoon("Bring the cake")

            onNodeWithText("Menu").performClick()
            // Types into the only editable field, the search opened from the menu.
            onNode(hasSetTextAction()).performTextInput("noon")
            waitForIdle()
            onNodeWithText("Direct Inbox").assertExists()
            onNodeWithText("Lunch at noon").performClick()
            waitForIdle()
            // The hit opens its conversation in the Direct inbox.
            onNodeWithText("Bring the cake").assertDoesNotExist()
            onNodeWithText("Hi").assertDoesNotExist()
        }
    }
}
