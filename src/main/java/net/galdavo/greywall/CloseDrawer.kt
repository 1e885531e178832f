/*
 * Wraps a drawer state so callers close it by invoking this object.
 */
package net.galdavo.greywall

import androidx.compose.material3.DrawerState

internal class CloseDrawer(private val drawerState: DrawerState) {
    suspend operator fun invoke() {
        drawerState.close()
    }
}
