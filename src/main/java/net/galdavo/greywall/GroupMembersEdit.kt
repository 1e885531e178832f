package net.galdavo.greywall

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.galdavo.greywall.core.policy.PhoneNumberMatcher

/** One member choice of the group edit lists: checkbox, avatar, name and subtitle; a tap toggles it. */
@Composable
internal fun GroupMemberChoiceRow(choice: GroupMemberChoice, selected: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox ignores the value it is given and just toggles, so it behaves exactly like
        // a tap on the row.
        Checkbox(checked = selected, onCheckedChange = { onToggle() })
        ContactAvatar(
            choice.name,
            choice.photoThumbnailUri,
            Modifier.size(40.dp),
            choice.avatarBytes,
            choice.avatarMimeType,
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = choice.name, fontWeight = FontWeight.SemiBold)
            Text(text = choice.subtitle, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Two member addresses are one member when they are the same phone number in any written form. */
internal fun String.equivalentMember(other: String): Boolean = PhoneNumberMatcher.equivalent(this, other)

/** Adds the address to the selection, or removes every form of it that is already selected. */
internal fun toggleGroupMember(selected: MutableState<Set<String>>, address: String) {
    val current = selected.value
    // Removal drops every equivalent form, not only the exact string. Otherwise a leftover form
    // would keep the address shown as selected.
    selected.value = if (current.any { it.equivalentMember(address) }) {
        current.filterNot { it.equivalentMember(address) }.toSet()
    } else {
        current + address
    }
}

/**
 * Appends the selected targets and the typed address to the members, skipping any that is already
 * a member, then clears the selection and the typed entry.
 */
internal fun addSelectedAndManual(
    addTargets: List<String>,
    members: MutableState<List<String>>,
    selected: MutableState<Set<String>>,
    manualEntry: MutableState<String>,
) {
    // Selected targets keep the order of addTargets. The typed address goes last, trimmed, and
    // only if it is non-empty.
    val additions = addTargets.filter { target -> selected.value.any { it.equivalentMember(target) } } +
        listOfNotNull(manualEntry.value.trim().takeIf { it.isNotEmpty() })
    // Checking against the growing list also removes duplicates among the additions. A number that
    // is both selected and typed is added once.
    members.value = additions.fold(members.value) { list, address ->
        if (list.any { it.equivalentMember(address) }) list else list + address
    }
    selected.value = emptySet()
    manualEntry.value = ""
}

/** Drops every selected address from the members and clears the selection. */
internal fun removeSelected(members: MutableState<List<String>>, selected: MutableState<Set<String>>) {
    // Every member equivalent to any selected address is dropped.
    members.value = members.value.filterNot { member -> selected.value.any { it.equivalentMember(member) } }
    selected.value = emptySet()
}
