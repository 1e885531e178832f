package net.galdavo.greywall

import android.content.Intent
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.telephony.receive.ACTION_OPEN_CONVERSATION
import net.galdavo.greywall.telephony.receive.notificationConversationOrNull

/**
 * Conversation resolved from an incoming intent, with its address, kind and participant list.
 */
internal data class ConversationIntentTarget(
    val address: String,
    val kind: ConversationKind,
    val participants: List<String>
)

/**
 * The conversation a launch intent names: a notification's conversation, or the numbers of an
 * sms:/smsto: link (SENDTO or VIEW; several numbers make a group). Null for any other intent.
 */
internal fun conversationIntentTarget(intent: Intent): ConversationIntentTarget? = when (intent.action) {
    ACTION_OPEN_CONVERSATION -> intent.notificationConversationOrNull()?.let {
        ConversationIntentTarget(it.address, it.kind, it.participants)
    }
    Intent.ACTION_SENDTO, Intent.ACTION_VIEW -> intent.data
        ?.takeIf { it.scheme == "sms" || it.scheme == "smsto" }
        ?.schemeSpecificPart
        ?.substringBefore('?')
        ?.split(',', ';')
        ?.map(String::trim)
        ?.filter(String::isNotBlank)
        ?.takeIf { it.isNotEmpty() }
        ?.let { numbers ->
            ConversationIntentTarget(
                address = numbers.first(),
                kind = if (numbers.size > 1) ConversationKind.GROUP else ConversationKind.DIRECT,
                participants = numbers,
            )
        }
    else -> null
}
