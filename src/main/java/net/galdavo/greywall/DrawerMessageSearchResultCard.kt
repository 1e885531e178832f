package net.galdavo.greywall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Card body of a search hit: folder label, title, preview and, when known, the date.
internal class DrawerMessageSearchResultCard(
    private val result: DrawerMessageSearchResult,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(cardScope: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C1529@69905L1481:MainActivity.kt#a64gyh")
        // Runs only when the caller marks inputs changed (bits 1 and 5 masked to 16 means
        // unchanged) or bit 1 forces it.
        if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1340929789, changed, -1, "net.galdavo.greywall.DrawerMessageSearch.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1529)")
            }
            // 10dp inner padding with 3dp between lines keeps the stacked texts compact.
            val modifier = Modifier.padding(10.dp)
            val verticalArrangement = Arrangement.spacedBy(3.dp)
            val horizontalAlignment = Alignment.Start
            val result = this.result
            sourceInformationMarkerStart(
                composer,
                1341605231,
                "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
            )
            // Measure policy built from the spacing and start alignment above; column layout
            // inline.
            val measurePolicy = columnMeasurePolicy(verticalArrangement, horizontalAlignment, composer, 6)
            sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val compositeKeyHash = composer.compositeKeyHashCode
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val materializedModifier = composer.materializeModifier(modifier)
            val factory = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            // Layout nodes need a UI applier; any other applier fails here before a node is made.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // First composition creates the node; recomposition reuses the existing one.
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            // The composite key hash is set only on init, not on every recomposition.
            val hashCode = compositeKeyHash.hashCode()
            updater.init(hashCode, ComposeUiNode.SetCompositeKeyHash)
            // Checks the reused node is not deactivated before the modifier is applied.
            updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            updater.set(materializedModifier, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            val columnScope: ColumnScope = ColumnScopeInstance
            sourceInformationMarkerStart(
                composer,
                -741374849,
                "C1532@70142L10,1533@70223L11,1530@70021L256,1535@70310L279,1545@70858L10,1541@70622L291:MainActivity.kt#a64gyh"
            )
            // Folder label in the primary colour, small label style.
            val text = result.folder.label
            val style = MaterialTheme.typography.labelSmall
            Text(text, null, MaterialTheme.colorScheme.primary, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, style, composer, 0, 0, 131066)
            // Title is semibold and kept to one ellipsised line.
            Text(result.title, null, 0L, null, 0L, null, FontWeight.SemiBold, null, 0L, null, null, 0L, TextOverflow.Ellipsis, false, 1, 0, null, null, composer, 1572864, 24960, 241598)
            // Preview is cut to two ellipsised lines in the small body style.
            Text(result.preview, null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, TextOverflow.Ellipsis, false, 2, 0, null, MaterialTheme.typography.bodySmall, composer, 0, 24960, 110590)
            // A timestamp of zero or less counts as unknown, so no date line is shown.
            if (result.timestampEpochMillis > 0L) {
                composer.startReplaceGroup(-740450368)
                sourceInformation(composer, "1550@71170L10,1551@71255L11,1548@71021L301")
                val formattedDate = formatDate(result.timestampEpochMillis)
                val style2 = MaterialTheme.typography.labelSmall
                Text(formattedDate, null, MaterialTheme.colorScheme.onSurfaceVariant, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, style2, composer, 0, 0, 131066)
            } else {
                // An empty group with its own key keeps the group structure stable when the date
                // toggles.
                composer.startReplaceGroup(-810878059)
            }
            composer.endReplaceGroup()
            // The start markers above are closed here in reverse order; counts must match.
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
