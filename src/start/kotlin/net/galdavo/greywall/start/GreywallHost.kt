package net.galdavo.greywall.start

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.os.Looper
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.InternalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.captureToImage
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlin.system.exitProcess
import com.gravatar.GravatarServer
import net.galdavo.greywall.MainActivity
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.data.gravatarHashForEmail
import net.galdavo.greywall.telephony.contacts.ContactResolver
import net.galdavo.greywall.telephony.mms.MmsTransport
import net.galdavo.greywall.telephony.phone.PhoneRegionResolver
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts Greywall: MainActivity under Robolectric (the Android host), its Compose content shown
 * headlessly. Steps come from the system property greywall.steps, separated by ';':
 * `tap:TEXT` clicks the first node showing TEXT (scrolled into view first in a scrolling list),
 * `scroll:TEXT` scrolls it into view (in a scrolling list), `type:LABEL:TEXT` types TEXT into the field labelled LABEL, `shot:FILE` writes
 * a PNG of the screen,
 * `texts` prints the texts on screen, `contact:NAME:NUMBER` (or `contact:NAME:NUMBER:EMAIL`)
 * saves a contact on the phone, `gravatar:EMAIL` has the Gravatar stand-in serve a picture for
 * EMAIL,
 * `sms:FROM:BODY` delivers an incoming SMS, `rows:URI` prints a provider's rows (e.g.
 * content://sms), `spam` prints Greywall's spam table, `notifications` and `alarms` print what the
 * app has posted and scheduled. The carrier: `mms:FROM:TEXT` pushes an MMS notification and, when
 * the app asks, delivers an MMS holding TEXT and a small image (`groupmms:FROM:OTHER,OTHER:TEXT`
 * sends it to other members too); `sendmms:TO:TEXT` sends an MMS with
 * that image; `carrier:sent` / `carrier:fail` answer a download the app asks for later (with the last
 * MMS pushed, or a failure) and the last MMS and SMS sends. The notification
 * shade: `reply:ADDRESS:TEXT` and `markread:ADDRESS` fire the actions of a conversation's notification.
 * The user: `hold:TEXT` long-presses the first node showing TEXT, `share:TEXT` shares TEXT into the
 * app from another one, and `pick:FILE` answers the open document picker with FILE. The phone:
 * `location:LAT:LON` is where it is now.
 */
@RunWith(RobolectricTestRunner::class)
class GreywallHost {
    @OptIn(ExperimentalTestApi::class, InternalComposeUiApi::class, InternalTestApi::class)
    @Test
    fun run() {
        // A missing or blank property falls back to one screenshot and a text dump, so a bare run
        // still shows the start screen.
        val steps = System.getProperty("greywall.steps")?.takeIf { it.isNotBlank() }
            ?: "shot:target/greywall-start.png;texts"
        // Providers, the carrier and the SMS role are set up before the activity is built, so the
        // app finds them from its first start.
        Phone.installProviders()
        Carrier.install()
        val app = RuntimeEnvironment.getApplication()
        Phone.grantSmsRole(app)
        // Gravatar lookups go to the stand-in on this machine, never to gravatar.com.
        val gravatar = GravatarServer()
        // Set before the activity is built.
        System.setProperty("greywall.gravatar.url", gravatar.url)
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = started.get()
        // Only the activity's composable is taken; it is shown below through the headless test
        // host, not through the activity's window.
        val content = checkNotNull(activity.content) { "MainActivity set no content" }
        // As on the phone's main thread, effects and resumed coroutines wait for the UI thread's
        // next turn: runComposeUiTest's unconfined dispatcher starts a LaunchedEffect in the middle
        // of applying a frame (or on the thread that resumed it), where a LazyColumn's scrollToItem
        // meets item compositions not yet applied.
        SkikoComposeUiTest(semanticsOwnerListener = null, coroutineDispatcher = StandardTestDispatcher()).runTest {
            setContent(content)
            // The app loads off the main thread: each step waits until the screen stops changing.
            fun texts(): List<String> = buildList {
                fun visit(node: androidx.compose.ui.semantics.SemanticsNode) {
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
                    node.children.forEach(::visit)
                }
                // An open dialog or menu is a root of its own.
                onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::visit)
            }
            // Repeats until the on-screen texts have stayed the same for 1 s, giving up after 15
            // s. For example, texts that last change at 0.3 s return at about 1.3 s.
            fun settle() {
                val start = System.currentTimeMillis()
                var quietSince = start
                var last = emptyList<String>()
                while (System.currentTimeMillis() - quietSince < 1_000 && System.currentTimeMillis() - start < 15_000) {
                    // Robolectric's main looper is paused, so posted Android work (broadcast
                    // receivers, handler posts) runs only when idled here, before Compose is
                    // idled.
                    shadowOf(Looper.getMainLooper()).idle()
                    waitForIdle()
                    val now = texts()
                    if (now != last) {
                        last = now
                        quietSince = System.currentTimeMillis()
                    }
                    Thread.sleep(100)
                }
            }
            settle()
            // The app does its work on background threads, which waitForIdle does not wait for: a
            // node to tap may show a moment later, so it is waited for (up to 10 s).
            fun node(text: String): SemanticsNodeInteraction {
                val end = System.currentTimeMillis() + 10_000
                // Polls every 20 ms. After 10 s with no match, the [0] below throws, so the step
                // fails instead of tapping nothing.
                while (onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() && System.currentTimeMillis() < end) {
                    Thread.sleep(20)
                    waitForIdle()
                }
                return onAllNodesWithText(text)[0]
            }
            // Empty steps, from ";;" or a trailing ';', are skipped.
            steps.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
                val name = step.substringBefore(':')
                // A step with no ':' gets an empty argument. Only the first ':' splits the name,
                // so an argument may hold more colons.
                val arg = step.substringAfter(':', "")
                println("> $step")
                when (name) {
                    // A node in a scrolling list is scrolled into view first: a click off screen is lost.
                    "tap" -> node(arg).apply {
                        // Only nodes inside a scrollable are scrolled; performScrollTo on other
                        // nodes would fail.
                        if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo()
                    }.performClick()
                    "scroll" -> node(arg).performScrollTo()
                    "type" -> onAllNodes(hasSetTextAction() and hasText(arg.substringBefore(':')))[0]
                        .performTextInput(arg.substringAfter(':'))
                    "shot" -> {
                        val file = File(arg)
                        // The parent directory is created so ImageIO can write into a new folder.
                        file.absoluteFile.parentFile.mkdirs()
                        // A dialog is a root of its own, drawn over the screen's.
                        val layers = onAllNodes(isRoot()).fetchSemanticsNodes().indices.map {
                            onAllNodes(isRoot())[it].captureToImage().toAwtImage()
                        }
                        // The canvas takes the first root's size, and later roots are drawn at its
                        // top left. Anything of a larger root beyond that size is cut off.
                        val image = BufferedImage(layers[0].width, layers[0].height, BufferedImage.TYPE_INT_ARGB)
                        image.createGraphics().apply { layers.forEach { drawImage(it, 0, 0, null) } }.dispose()
                        ImageIO.write(image, "png", file)
                        println("screenshot: ${file.path}")
                    }
                    "texts" -> texts().forEach { println("  text: $it") }
                    "contact" -> arg.split(':').let { parts ->
                        ContactResolver(app).addContact(parts[0], listOf(parts[1]), parts.drop(2), PhoneRegionResolver(app).region())
                    }
                    "gravatar" -> gravatar.put(gravatarHashForEmail(arg), "image/png", Carrier.PNG)
                    "sms" -> Phone.deliverSms(app, arg.substringBefore(':'), arg.substringAfter(':'))
                    "rows" -> Phone.printRows(app, arg)
                    "spam" -> GreywallStore(app).use { store ->
                        store.listSpam().forEach { println("  spam from=${it.sender} body=${it.body} ${it.transport}") }
                    }
                    "notifications" -> Phone.printNotifications(app)
                    "alarms" -> Phone.printAlarms(app)
                    "mms" -> Carrier.deliverMms(app, arg.substringBefore(':'), arg.substringAfter(':'))
                    "groupmms" -> arg.split(':', limit = 3).let { (from, others, body) ->
                        Carrier.deliverMms(app, from, body, others.split(','))
                    }
                    "sendmms" -> MmsTransport(app).sendOrdinary(arg.substringBefore(':'), arg.substringAfter(':'), "photo.png", "image/png", Carrier.PNG)
                    "carrier" -> Carrier.answerSends(app, ok = arg == "sent")
                    "reply" -> Shade.reply(app, arg.substringBefore(':'), arg.substringAfter(':'))
                    "markread" -> Shade.markRead(app, arg)
                    "hold" -> onAllNodesWithText(arg)[0].performTouchInput { longClick() }
                    "share" -> started.newIntent(
                        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg),
                    )
                    "location" -> shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                        Location(LocationManager.GPS_PROVIDER).apply {
                            // A value that does not parse throws NumberFormatException and stops
                            // the run.
                            latitude = arg.substringBefore(':').toDouble()
                            longitude = arg.substringAfter(':').toDouble()
                            time = System.currentTimeMillis()
                            // Both the wall clock and elapsed realtime are stamped now, so the
                            // fix's age reads as zero.
                            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                        },
                    )
                    "pick" -> shadowOf(activity).nextStartedActivityForResult.let { picker ->
                        val file = File(arg).absoluteFile
                        // The answer is sent for the picker's own intent, so it reaches the
                        // request that opened it. If no activity was started for a result, picker
                        // is null and the step throws.
                        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                    }
                    else -> error("unknown step: $step")
                }
                // Every step ends by settling, so the next step and any screenshot see the screen
                // after this one's effects.
                settle()
            }
        }
    }
}

fun main() {
    // Lets the host run as a plain program; the exit code is 0 only if the test passed, for use
    // from scripts.
    val result = JUnitCore.runClasses(GreywallHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
