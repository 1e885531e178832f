/*
 * Draws the search hit at a list index as a clickable, full-width outlined card. The card body
 * comes from DrawerMessageSearchResultCard.
 */
package net.galdavo.greywall

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Item content of the drawer search results: one clickable card per hit.
class DrawerMessageSearchItems(
    private val items: List<DrawerMessageSearchResult>,
    private val onOpenResult: (DrawerMessageSearchResult) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val result = items[index]
        // Keyed on the callback and the result, so recompositions reuse the same action until
        // either of them changes.
        val onClick = remember(onOpenResult, result) { DrawerMessageSearchOpenAction(onOpenResult, result) }
        OutlinedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            // Passes the card's ColumnScope through to the body; the scope parameter above is
            // never read.
            DrawerMessageSearchResultCard(result)(this)
        }
    }
}
