// Stand-in for androidx.core.app.RemoteInput (androidx.core is Android-only, not served on Maven
// Central): reads the text a user typed into a notification action, through the platform's
// android.app.RemoteInput that the compat class wraps.
package androidx.core.app

import android.content.Intent
import android.os.Bundle

class RemoteInput private constructor() {
    companion object {
        /** The results bundle of a notification reply intent, or null when it carries none. */
        @JvmStatic
        fun getResultsFromIntent(intent: Intent): Bundle? = android.app.RemoteInput.getResultsFromIntent(intent)
    }
}
