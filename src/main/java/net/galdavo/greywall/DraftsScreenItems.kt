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
import net.galdavo.greywall.data.DraftMessage

// Item content of the drafts list: one clickable card per draft.
class DraftsScreenItems(
    private val items: List<DraftMessage>,
    private val openConversation: (DraftMessage) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1-2 hold the scope's change state; when the caller left them unknown (0), compare
        // here: 4 means changed, 2 means same.
        if (changed and 6 == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Bits 4-5 do the same for the index: 32 if it changed, 16 if not.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Body is skipped only when both params are known unchanged (147 masked to 146); bit 1
        // forces a run.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws if the index is outside the list, so item count must come from this same
            // list.
            val draft = this.items[index]
            composer.startReplaceGroup(1281316940)
            sourceInformation(composer, "CN(draft)*2158@97045L42,2158@97125L299,2158@97022L402:MainActivity.kt#a64gyh")
            sourceInformationMarkerStart(composer, -1482687473, "CC(remember):MainActivity.kt#9igjgp")
            // The click action is rebuilt when either the callback or the draft changes, so a card
            // never opens a stale draft.
            var invalid: Boolean = composer.changed(this.openConversation) or composer.changed(draft)
            var remembered: Any? = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                val value = draftOpenAction(this.openConversation, draft)
                composer.updateRememberedValue(value)
                remembered = value
            }
            sourceInformationMarkerEnd(composer)
            // The card's click handler is the remembered action; the content lambda is memoised
            // under a fixed key.
            OutlinedCard(remembered as () -> Unit, Modifier.fillMaxWidth(), false, null, null, null, null, null, rememberComposableLambda(
                -857754084,
                true,
                draftCardContent(draft),
                composer,
                54
            ), composer, 100663344, 252)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previous output of this item is kept.
            composer.skipToGroupEnd()
        }
    }
}
