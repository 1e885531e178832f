package net.galdavo.greywall

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import net.galdavo.greywall.start.Carrier
import net.galdavo.greywall.start.Phone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's providers and carrier, with Greywall holding the SMS role and its permissions. */
internal fun greywallPhone() {
    val app = RuntimeEnvironment.getApplication()
    Phone.installProviders()
    Carrier.install()
    // Holding the SMS role and every listed permission lets the app run as the default SMS app
    // without prompts.
    shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
    shadowOf(app).grantPermissions(*GREYWALL_PERMISSIONS.toTypedArray())
}

/**
 * Starts MainActivity and runs [steps] on its screen. The screen's clock moves only while a step
 * waits (see [waitUntilShown]), so frames are drawn at the steps' pace.
 */
@OptIn(ExperimentalTestApi::class)
internal fun onGreywall(steps: ComposeUiTest.(Activity) -> Unit) {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    runComposeUiTest {
        setContent(activity.content!!)
        // Set after setContent, so frames only advance when a step moves the clock itself.
        mainClock.autoAdvance = false
        steps(activity)
    }
}

/** Lets the app's clock and its background work run until [condition] holds (at most 20 s). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitUntilShown(condition: () -> Boolean) {
    // The deadline uses real time, because the stopped main clock would never reach it.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        // Each round advances frames by 100 ms; the sleep lets background work finish.
        mainClock.advanceTimeBy(100)
        Thread.sleep(20)
    }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitFor(text: String) = waitUntilShown {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitGone(text: String) = waitUntilShown {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.openScreen(label: String) {
    onNodeWithText("Menu").performClick()
    // 10 × 100 ms, 1 s of frames, lets the drawer finish opening before its entry is tapped, and
    // closing afterwards.
    repeat(10) { mainClock.advanceTimeBy(100) }
    onNodeWithText(label).performClick()
    repeat(10) { mainClock.advanceTimeBy(100) }
}

/** Answers the picker the app started last with [uri], as the user choosing that file. */
internal fun Activity.answerPicker(uri: Uri): Intent {
    // Fails if the app started no activity for a result.
    val picker = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    return picker.intent
}
