package net.galdavo.greywall

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

// Item content of the drawer search results: one clickable card per hit.
class DrawerMessageSearchItems(
    private val items: List<DrawerMessageSearchResult>,
    private val onOpenResult: (DrawerMessageSearchResult) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1-2 record whether the scope changed; if the caller left them 0, compare now and
        // set 4 or 2.
        if (changed and 6 == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Bits 4-5 record the same for the index, 32 or 16.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when scope and index are both known unchanged; bit 1 forces the body.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws on an index outside the list; the item count must come from this list.
            val result = this.items[index]
            composer.startReplaceGroup(-729120109)
            sourceInformation(composer, "CN(result)*1528@69813L24,1528@69875L1537,1528@69790L1622:MainActivity.kt#a64gyh")
            sourceInformationMarkerStart(composer, -439162862, "CC(remember):MainActivity.kt#9igjgp")
            // The open action is remade when the callback or the hit changes, so clicks never open
            // an old hit.
            var invalid: Boolean = composer.changed(this.onOpenResult) or composer.changed(result)
            var remembered: Any? = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                val value = DrawerMessageSearchOpenAction(this.onOpenResult, result)
                composer.updateRememberedValue(value)
                remembered = value
            }
            sourceInformationMarkerEnd(composer)
            // The remembered action is the card's click handler; the body is the hit card.
            OutlinedCard(remembered as () -> Unit, Modifier.fillMaxWidth(), false, null, null, null, null, null, rememberComposableLambda(
                -1340929789,
                true,
                DrawerMessageSearchResultCard(result),
                composer,
                54
            ), composer, 100663344, 252)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Unchanged inputs keep this item's previous output.
            composer.skipToGroupEnd()
        }
    }
}
