/*
 * Hosts the Compose UI and passes it the latest launch intent. Because latestIntent is Compose
 * state, an intent delivered through onNewIntent recomposes GreywallApp with the new value. A
 * theme change bumps a counter that is passed into GreywallTheme.
 */
package net.galdavo.greywall

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import net.galdavo.greywall.ui.GreywallTheme

class MainActivity : ComponentActivity() {
    /**
     * This is null until onCreate. It is read inside setContent, so each assignment triggers
     * recomposition.
     */
    private var latestIntent by mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        latestIntent = intent
        setContent {
            var themeVersion by remember { mutableIntStateOf(0) }
            GreywallTheme(
                themeVersion = themeVersion,
            ) {
                GreywallApp(
                    activity = this,
                    launchIntent = latestIntent,
                    onInterfaceThemeChanged = {
                        themeVersion += 1
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent returning the newest intent for any code that reads the
        // activity's intent later.
        setIntent(intent)
        latestIntent = intent
    }
}
