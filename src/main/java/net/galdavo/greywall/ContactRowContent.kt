/*
 * Draws one contact row for a lazy list, looked up by index in items. A long press passes the
 * contact and the shared actionContact state to ActionContactSetter. A tap passes the contact,
 * openConversation and the shared choosing state to ContactTapHandler. Both MutableState holders
 * come from the caller, so anything those handlers write is visible wherever the caller reads
 * them.
 */
package net.galdavo.greywall

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.galdavo.greywall.data.UiContact

internal class ContactRowContent(
    private val items: List<UiContact>,
    private val openConversation: (String) -> Unit,
    private val actionContact: MutableState<UiContact?>,
    private val choosing: MutableState<UiContact?>,
) {
    /**
     * As an operator invoke, an instance is called like a function with a scope and an index;
     * index must lie within items, or the lookup throws.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each contact must have at least one number, because the subtitle calls numbers.first(),
        // which throws on an empty list.
        val contact = items[index]
        // combinedClickable comes before padding, so the tap and long-press area covers the full
        // row width including its 16dp and 10dp padding.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onLongClick = ActionContactSetter(contact, actionContact),
                        onClick = ContactTapHandler(contact, openConversation, choosing),
                    ).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ContactAvatar(
                contact.name,
                contact.resolvedPhotoThumbnailUri,
                Modifier.size(48.dp),
                contact.avatarBytes,
                contact.avatarMimeType,
            )
            Spacer(modifier = Modifier.width(12.dp))
            // Weight 1f gives the text column all the width left after the 48dp avatar and the
            // 12dp spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = contact.name,
                    fontWeight = FontWeight.SemiBold,
                )
                val primaryNumber = contact.numbers.first()
                // With one number the line shows the number, two spaces, then its label; with
                // three numbers it shows the first number followed by "and 2 more", since one is
                // subtracted for the number already shown.
                Text(
                    text =
                        if (contact.numbers.size == 1) {
                            "${primaryNumber.number}  ${primaryNumber.label}"
                        } else {
                            "${primaryNumber.number} and ${contact.numbers.size - 1} more"
                        },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The 76dp start padding is the 16dp row padding plus the 48dp avatar plus the 12dp
        // spacer, so the divider starts under the text column.
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
        )
    }
}
