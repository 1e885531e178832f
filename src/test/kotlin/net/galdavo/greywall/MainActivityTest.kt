/*
 * Checks MainActivity's navigation drawer: opening Menu must list every Screen entry's label,
 * choosing Backup & Restore must open that screen, and Back must return to the Direct screen.
 * Unlike the helpers in GreywallUi.kt, it leaves the Compose clock auto-advancing and settles each
 * step with waitForIdle.
 */
package net.galdavo.greywall

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun drawerListsTheScreensAndOpensTheChosenOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runComposeUiTest {
            setContent(activity.content!!)
            onNodeWithText("Menu").performClick()
            // Each label is passed as the check's message, so a failure names the screen missing
            // from the drawer.
            Screen.entries.forEach { onAllNodesWithText(it.label).fetchSemanticsNodes().let { nodes -> check(nodes.isNotEmpty()) { it.label } } }
            onNodeWithText("Backup & Restore").performClick()
            waitForIdle()
            // The top bar shows the chosen screen; the drawer still lists it once more.
            onAllNodesWithText("Backup & Restore").assertCountEquals(2)
            onNodeWithText("Back").performClick()
            waitForIdle()
            // After Back, Direct is counted twice, the same pattern of top bar plus drawer entry
            // as the chosen screen above.
            onAllNodesWithText("Direct").assertCountEquals(2)
        }
    }
}
