/*
 * Exercises backup export and restore through the UI. A first export aimed at a provider that
 * opens no file must report failure, and a retry to a real file must succeed. The app's database,
 * settings and SMS rows are then wiped and the file is restored. Fresh controller and repository
 * instances check that the blocked sender, the group name and the message came back.
 */
package net.galdavo.greywall

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.Telephony
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import net.galdavo.greywall.data.GreywallController
import net.galdavo.greywall.data.UiSenderRule
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BackupScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A document provider that hands out no file for a document, as a failing save target does. */
    class NoFileProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
    }

    @Before
    fun phone() = greywallPhone()

    /** Recent enough that the app's background history sweep keeps it. */
    private val recent = System.currentTimeMillis() - 86_400_000L

    @Test
    fun failedExportSaysSoAndAnExportRestoredOnAFreshInstallBringsTheDataBack() {
        // Registers NoFileProvider under the authority documents.test, which the first picker
        // answer points at.
        Robolectric.setupContentProvider(NoFileProvider::class.java, "documents.test")
        val controller = GreywallController(app)
        controller.blockSender("+15559990000")
        controller.setGroupName("group:climbers", "Climbers")
        // A few seconds after recent, so the sweep keeps this row and it can be part of the
        // export.
        TelephonyRepository(app).restoreIncoming("+15551230001", "Kept", recent + 6_000L)
        val file = File(app.filesDir, "backup.json")
        onGreywall { activity ->
            openScreen("Backup & Restore")
            onNodeWithText("Export backup").performClick()
            // Answers the save picker with a URI from NoFileProvider, so this export must fail.
            activity.answerPicker(Uri.parse("content://documents.test/backup.json"))
            waitFor("Backup export failed")
            onNodeWithText("Export backup").performClick()
            // The retry writes into filesDir, and the restore later reads the same file.
            activity.answerPicker(Uri.fromFile(file))
            waitFor("Backup exported")
        }

        // Clears the app database, its settings and every SMS row, so whatever is asserted
        // afterwards can only have come from the backup.
        app.deleteDatabase("greywall_app.db")
        app.getSharedPreferences("greywall_app_settings", 0).edit().clear().commit()
        app.contentResolver.delete(Telephony.Sms.CONTENT_URI, null, null)
        onGreywall { activity ->
            openScreen("Backup & Restore")
            onNodeWithText("Restore backup").performClick()
            activity.answerPicker(Uri.fromFile(file))
            waitFor("Restored ")
        }
        // A new controller reads the restored state rather than anything held by the one used
        // before the wipe.
        val fresh = GreywallController(app)
        assertEquals(listOf(UiSenderRule("+15559990000", UiSenderRule.Rule.BLOCK)), fresh.senderRules())
        assertEquals("Climbers", fresh.groupProfiles().single().displayName)
        assertEquals(listOf("Kept"), TelephonyRepository(app).recentMessages(10).map { it.body })
    }
}

