package net.galdavo.greywall

import androidx.compose.runtime.Composable
import net.galdavo.greywall.data.GreywallController

/**
 * Null title and no search terms keep this section hidden and unsearchable in settings.
 */
fun mmsDiagnosticsSettingsTitle(): String? = null

fun mmsDiagnosticsSettingsSearchTerms(): List<String> = emptyList()

@Composable
fun MmsDiagnosticsSettingsSection(controller: GreywallController) {
    // This section renders nothing; the controller is only touched to keep it referenced.
    controller.hashCode()
}
