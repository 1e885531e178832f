package net.galdavo.greywall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Draws one member row and decides whether it is selected from the shared selection list.
 */
internal class GroupMembersEditItemContent4(
    private val items: List<GroupMemberChoice>,
    private val selectedDelegate: MutableState<List<String>>,
) : kotlin.jvm.functions.Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Change flags for the scope and index arguments
        var dirty = changed
        // Bits 1-2 hold the scope's change state; when neither is set, the composer is asked and
        // the result recorded.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Bits 4-5 do the same for index: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Masking with 0x93 and comparing to 146 skips the body only when both arguments are known
        // unchanged and bit 0 is clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Index comes from the lazy list and must be within items.
            val item = items[index]
            composer.startReplaceGroup(-2053386667)
            sourceInformation(composer, "CN(choice)*1858@83820L26,1855@83610L267:MainActivity.kt#a64gyh")
            // Selection matches by equivalentMember rather than plain string equality, so
            // differently written forms of one address can count as selected.
            val selected = selectedDelegate.value.any { it.equivalentMember(item.address) }
            sourceInformationMarkerStart(composer, 1734883517, "CC(remember):MainActivity.kt#9igjgp")
            // The toggle callback is rebuilt only when the selection state or the item instance
            // changes, so rows keep a stable callback otherwise.
            val invalid = composer.changed(selectedDelegate) or composer.changedInstance(item)
            val toggle: () -> Unit = composer.cache(invalid) { GroupMembersEditToggle4(item, selectedDelegate) }
            sourceInformationMarkerEnd(composer)
            GroupMemberChoiceRow(item, selected, toggle, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Nothing needed redrawing, so the previous output for this group is kept.
        composer.skipToGroupEnd()
    }
}
