/*
 * Drives the running app through group conversation actions under Robolectric. Setup gives the
 * phone its providers, carrier, SMS role and permissions, adds Ann as a contact, and stores one
 * incoming group MMS from Ann to Bob and Cat, so the Group screen has exactly one conversation to
 * open. Each test reaches that conversation through open and groupAction, which step the paused
 * Compose clock so menus and dialogs are drawn between clicks. One test renames the group and then
 * calls a member; the other adds and removes members and checks the resulting participant line.
 */
package net.galdavo.greywall

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import net.galdavo.greywall.telephony.contacts.ContactResolver
import net.galdavo.greywall.telephony.mms.MmsPduCodec
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GroupActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ann = "+15551230001"
    private val bob = "+15551230002"
    private val cat = "+15551230003"

    /** Recent enough that the app's background history sweep keeps it. */
    private val recent = System.currentTimeMillis() - 86_400_000L

    @Before
    fun phone() {
        greywallPhone()
        ContactResolver(app).addContact("Ann", ann, "US")
        // Stored as incoming at recent plus 4,000,000 ms, about 22.9 hours before the test starts,
        // so the history sweep leaves it in place; its text is what the Group inbox row shows.
        TelephonyRepository(app).persistMms(
            MmsPduCodec.Message(132, ann, listOf(bob, cat), "T1", null, null, 4_000L,
                listOf(MmsPduCodec.Part("text/plain", "text.txt", "Climb on Sunday?".toByteArray()))),
            incoming = true,
            receivedAt = recent + 4_000_000L,
        )
    }

    /**
     * Waits for the row, clicks its first match, since onNodeWithText fails when the text appears
     * more than once, and then waits for the conversation's More button so later steps find it.
     */
    private fun ComposeUiTest.open(rowText: String) {
        waitFor(rowText)
        onAllNodesWithText(rowText)[0].performClick()
        waitFor("More")
    }

    /**
     * Five 100 ms steps move the paused clock 500 ms after each click, so first the menu and then
     * the chosen action's dialog are drawn before the next node lookup.
     */
    private fun ComposeUiTest.groupAction(action: String) {
        onNodeWithText("More").performClick()
        repeat(5) { mainClock.advanceTimeBy(100) }
        onNodeWithText(action).performClick()
        repeat(5) { mainClock.advanceTimeBy(100) }
    }

    @Test
    fun renamedGroupShowsItsNameInTheGroupInboxAndACalledMemberIsNotedInTheConversation() {
        onGreywall { activity ->
            openScreen("Group")
            open("Climb on Sunday?")
            groupAction("Rename")
            // Requiring a node that accepts text and shows Group name picks the rename field
            // itself rather than any other node with that text.
            onNode(hasSetTextAction() and hasText("Group name")).performTextReplacement("Climbers")
            onNodeWithText("Save").performClick()
            waitFor("Group renamed")
            // Waiting for More to disappear confirms the conversation closed; reopening it by the
            // new name Climbers shows the rename reached the group inbox list.
            onAllNodesWithText("Back")[0].performClick()
            waitGone("More")
            open("Climbers")

            groupAction("Call")
            // The member row must show both Ann's contact name and her number. Robolectric records
            // the dial intent instead of launching it, so the next lines can read it back.
            onNode(hasText("Ann") and hasText(ann)).performClick()
            val dial = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, dial.action)
            // The dial URI must be tel:+15551230001, the number stored for Ann, not her name.
            assertEquals("tel" to ann, dial.data!!.scheme to dial.data!!.schemeSpecificPart)
            waitFor("Call placed to Ann")
        }
    }

    @Test
    fun membersAddedByNumberAndRemovedMakeTheUpdatedGroup() {
        onGreywall {
            openScreen("Group")
            open("Climb on Sunday?")
            groupAction("Edit members")
            onNode(hasSetTextAction() and hasText("Phone number")).performTextInput("+15551230009")
            // Matches only a node whose Text property is exactly the one string "+", the add
            // control, rather than any node that merely contains a plus sign.
            onNode(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(AnnotatedString("+")))).performClick()
            // Requiring a click action selects Bob's member row itself, not some other text that
            // happens to show his number.
            onNode(hasText(bob) and hasClickAction()).performClick()
            onNodeWithText("Remove selected").performClick()
            onNodeWithText("Save").performClick()
            waitFor("Group updated")
            // Bob has been removed, so the line lists Ann, then Cat, then the added number last,
            // joined with ", ".
            waitFor("$ann, $cat, +15551230009")
        }
    }
}
