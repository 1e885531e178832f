/*
 * Builds the item content for spam section headings: each index looks up a pair in the list and
 * shows its second element as a small title inside a full-width outlined card.
 */
package net.galdavo.greywall

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Returns an index-based item lambda that ignores the first element of each pair; an index outside
 * the list throws.
 */
internal fun spamHeadingItemContent(
    items: List<Pair<String, String>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val (_, title) = items[index]
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        content = spamTitleCardContent(title),
    )
}

/** Card body of a spam section heading: the section title in the title style. */
internal fun spamTitleCardContent(title: String): @Composable ColumnScope.() -> Unit = {
    Text(
        text = title,
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.titleSmall,
    )
}
