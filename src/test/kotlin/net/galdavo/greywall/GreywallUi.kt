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
    shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
    shadowOf(app).grantPermissions(*GREYWALL_PERMISSIONS.toTypedArray())
}

/** Starts MainActivity and runs [steps] on its screen. */
@OptIn(ExperimentalTestApi::class)
internal fun onGreywall(steps: ComposeUiTest.(Activity) -> Unit) {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    runComposeUiTest {
        setContent(activity.content!!)
        steps(activity)
    }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitFor(text: String) = waitUntil(timeoutMillis = 10_000) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitGone(text: String) = waitUntil(timeoutMillis = 10_000) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.openScreen(label: String) {
    onNodeWithText("Menu").performClick()
    onNodeWithText(label).performClick()
    waitForIdle()
}

/** Answers the picker the app started last with [uri], as the user choosing that file. */
internal fun Activity.answerPicker(uri: Uri): Intent {
    val picker = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    return picker.intent
}
