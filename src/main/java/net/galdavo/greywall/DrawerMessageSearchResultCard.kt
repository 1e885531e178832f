/*
 * Lays out one search hit as a padded column of small text lines. These are a primary-coloured
 * folder label, a one-line bold title and a two-line preview, each cut off with an ellipsis when
 * too long. A muted date line is added when there is a timestamp. The result is fixed at
 * construction, and each invocation draws it again.
 */
package net.galdavo.greywall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Card body of a search hit: folder label, title, preview and, when known, the date.
internal class DrawerMessageSearchResultCard(
    private val result: DrawerMessageSearchResult,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // This column nests inside the card's own column; cardScope is not read, and spacing here
        // comes only from the 10dp padding and 3dp gaps.
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = result.folder.label,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = result.title,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = result.preview,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
            // A timestamp of zero or below counts as unknown. With 0L the card ends after the
            // preview, and with any positive millis a fourth line is added.
            if (result.timestampEpochMillis > 0L) {
                Text(
                    text = formatDate(result.timestampEpochMillis),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
