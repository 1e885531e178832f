package net.galdavo.greywall

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Only the second part of each pair is shown; the first is ignored here. The index must be valid
 * for items, and the card fills the row width.
 */
@PublishedApi
internal fun spamItemContent(
    items: List<Pair<String, String>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val (_, title) = items[index]
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        content = spamTitleCardContent(title),
    )
}
