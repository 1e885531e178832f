/*
 * Suspends until the given navigation drawer finishes closing, with animation.
 */
package net.galdavo.greywall

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerD(drawerState: DrawerState) {
    drawerState.close()
}
