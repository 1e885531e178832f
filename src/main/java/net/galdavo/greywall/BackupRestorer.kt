/*
 * Passes the URI to the controller's restore call and returns its String result unchanged.
 */
package net.galdavo.greywall

import android.net.Uri
import net.galdavo.greywall.data.GreywallController

internal suspend fun restoreBackupFrom(controller: GreywallController, uri: Uri): String {
    return controller.restoreBackup(uri)
}
