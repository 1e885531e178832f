package net.galdavo.greywall.start

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import net.galdavo.greywall.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts Greywall: MainActivity under Robolectric (the Android host), its Compose content shown
 * headlessly. Steps come from the system property greywall.steps, separated by ';':
 * `tap:TEXT` clicks the first node showing TEXT, `shot:FILE` writes a PNG of the screen,
 * `texts` prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
class GreywallHost {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun run() {
        val steps = System.getProperty("greywall.steps")?.takeIf { it.isNotBlank() }
            ?: "shot:target/greywall-start.png;texts"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = checkNotNull(activity.content) { "MainActivity set no content" }
        runComposeUiTest {
            setContent(content)
            waitForIdle()
            steps.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
                val name = step.substringBefore(':')
                val arg = step.substringAfter(':', "")
                println("> $step")
                when (name) {
                    "tap" -> onAllNodesWithText(arg)[0].performClick()
                    "shot" -> {
                        val file = File(arg)
                        file.absoluteFile.parentFile.mkdirs()
                        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", file)
                        println("screenshot: ${file.path}")
                    }
                    "texts" -> onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
                        fun visit(node: androidx.compose.ui.semantics.SemanticsNode) {
                            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  text: $it") }
                            node.children.forEach(::visit)
                        }
                        visit(root)
                    }
                    else -> error("unknown step: $step")
                }
                waitForIdle()
            }
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(GreywallHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
