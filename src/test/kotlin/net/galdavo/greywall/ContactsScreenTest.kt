/*
 * Tests the contacts screen: deleting a contact from its long-press menu, and choosing between a
 * picked contact photo, a local avatar and a Gravatar. Solid-colour PNGs are written to filesDir
 * and fed to the activity's picker. avatar() samples the centre pixel of the captured avatar node,
 * so each choice can be checked by colour. A local Gravatar server, reached through a system
 * property, serves an image only for Ann's hash, so Bob's sync finds nothing.
 */
package net.galdavo.greywall

import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.gravatar.GravatarServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import net.galdavo.greywall.core.storage.AvatarSource
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.gravatarHashForEmail
import net.galdavo.greywall.telephony.contacts.ContactResolver
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContactsScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun phone() = greywallPhone()

    /**
     * Writes a 16×16 PNG filled with rgb and returns its file, overwriting any earlier file of
     * that name.
     */
    private fun png(name: String, rgb: Int): File = File(app.filesDir, "$name.png").apply {
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 16) for (y in 0 until 16) setRGB(x, y, rgb) }, "png", this)
    }

    /** The colour in the middle of the contact's avatar image, null while it shows a letter. */
    private fun ComposeUiTest.avatar(name: String): Color? = runCatching {
        // Any failure to find or capture the node becomes null through runCatching; the sample is
        // the pixel at half the width and half the height.
        onNode(hasContentDescription(name), useUnmergedTree = true).captureToImage().toPixelMap().let { it[it.width / 2, it.height / 2] }
    }.getOrNull()

    private fun ComposeUiTest.contactAction(name: String, action: String) {
        // Opens the contact's menu by long press, then picks the entry with the given text.
        onNodeWithText(name).performTouchInput { longClick() }
        onNodeWithText(action).performClick()
    }

    @Test
    fun deletedContactLeavesTheContactsProviderAndTheList() {
        ContactResolver(app).addContact("Ann", "+15551230001", "US")
        onGreywall {
            openScreen("Contacts")
            waitFor("Ann")
            contactAction("Ann", "Delete")
            onNodeWithText("Delete contact?").assertExists()
            onNodeWithText("Delete").performClick()
            waitFor("Contact deleted")
            waitGone("Ann")
        }
        // Queries the contacts provider itself, so the contact must be gone from the system and
        // not only from the list.
        assertEquals(0, app.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)!!.use { it.count })
    }

    @Test
    fun localAvatarShowsBeforeTheContactPhotoAndGravatarSyncStoresTheKnownOne() {
        // Ann's stored address is capitalised while the served hash is made from the lower-case
        // form, so her later 'Gravatar downloaded' requires the address to be matched regardless
        // of case.
        ContactResolver(app).addContact("Ann", listOf("+15551230001"), listOf("Ann@example.com"), "US")
        ContactResolver(app).addContact("Bob", listOf("+15551230002"), listOf("bob@example.com"), "US")
        GravatarServer().use { gravatar ->
            gravatar.put(gravatarHashForEmail("ann@example.com"), "image/png", png("green", 0x00FF00).readBytes())
            // Sends the app's Gravatar requests to the local server; the property is cleared again
            // before the server closes.
            System.setProperty("greywall.gravatar.url", gravatar.url)
            onGreywall { activity ->
                openScreen("Contacts")
                waitFor("Bob")
                contactAction("Ann", "Update contact photo")
                activity.answerPicker(Uri.fromFile(png("red", 0xFF0000)))
                // Red is the picked contact photo.
                waitUntilShown { avatar("Ann") == Color.Red }

                contactAction("Ann", "Avatar settings")
                onNodeWithText("Choose local").performClick()
                activity.answerPicker(Uri.fromFile(png("blue", 0x0000FF)))
                // Blue, chosen as a local avatar, must replace the red contact photo on screen.
                waitUntilShown { avatar("Ann") == Color.Blue }

                contactAction("Ann", "Avatar settings")
                onNodeWithText("Sync Gravatar").performClick()
                waitFor("Continue")
                // Accepts the prompt that comes before the sync.
                onNodeWithText("Continue").performClick()
                waitFor("Gravatar downloaded")
                contactAction("Bob", "Avatar settings")
                onNodeWithText("Sync Gravatar").performClick()
                // No image was put on the server for Bob's hash.
                waitFor("No Gravatar found")
            }
            System.clearProperty("greywall.gravatar.url")
        }
        // Read after the UI has closed: Ann keeps LOCAL as her avatar source even though a
        // Gravatar was downloaded and recorded.
        val ann = GreywallController(app).contacts().first { it.name == "Ann" }
        assertEquals(AvatarSource.LOCAL, ann.avatarSource)
        assertEquals(true, ann.hasGravatarAvatar)
    }
}
