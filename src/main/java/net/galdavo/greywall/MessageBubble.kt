package net.galdavo.greywall

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.onPrimaryFixed
import androidx.compose.material3.onSecondaryFixed
import androidx.compose.material3.primaryFixed
import androidx.compose.material3.secondaryFixed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.galdavo.greywall.core.model.ConversationKind
import net.galdavo.greywall.core.model.MessageDeliveryStatus
import net.galdavo.greywall.core.model.TransportKind
import net.galdavo.greywall.data.UiAttachment
import net.galdavo.greywall.data.UiMessage

/**
 * One message of a conversation. Outgoing bubbles sit at the end in the outgoing bubble colours,
 * incoming ones at the start in the incoming colours; a long press opens the message's actions.
 * Attachments are shown and opened only when mediaAllowed; otherwise only their names appear. A
 * failed outgoing MMS offers resend, retry (with the size check) and delete, the delete asking
 * first.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    message: UiMessage,
    mediaAllowed: Boolean,
    onSave: (UiAttachment) -> Unit,
    onOpenAttachment: (UiAttachment) -> Unit,
    onMessageAction: (UiMessage) -> Unit,
    onResendMessage: (UiMessage) -> Unit,
    onRetryMms: (UiMessage) -> Unit,
    onDeleteMessage: (UiMessage) -> Unit,
) {
    // A local event such as a call is a centred note, not a bubble.
    if (message.localEventKind != null) {
        Text(
            text = "${message.body}  ${formatDate(message.timestampEpochMillis)}",
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = {}, onLongClick = { onMessageAction(message) })
                .padding(8.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    val colors = MaterialTheme.colorScheme
    val confirmingDelete = remember(message.id) { mutableStateOf(false) }
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = if (message.incoming) Alignment.CenterStart else Alignment.CenterEnd,
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (message.incoming) colors.secondaryFixed else colors.primaryFixed,
            contentColor = if (message.incoming) colors.onSecondaryFixed else colors.onPrimaryFixed,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .combinedClickable(onClick = {}, onLongClick = { onMessageAction(message) }),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // In a group the sender of an incoming message is named above its text.
                if (message.incoming && message.kind == ConversationKind.GROUP) {
                    Text(
                        text = message.senderDisplayName ?: message.sender,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                if (message.body.isNotBlank()) {
                    MessageBodyText(message.body)
                }
                message.attachments.forEach { attachment ->
                    if (mediaAllowed) {
                        AttachmentView(attachment, onSave, onOpenAttachment)
                    } else {
                        Text(text = attachment.name, style = MaterialTheme.typography.bodySmall)
                    }
                }
                message.reaction?.let { reaction -> Text(text = reaction) }
                Text(
                    text = bubbleFootnote(message),
                    style = MaterialTheme.typography.labelSmall,
                )
                if (!message.incoming && message.deliveryStatus == MessageDeliveryStatus.FAILED) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (message.transport == TransportKind.MMS) {
                            TextButton(onClick = { onResendMessage(message) }, content = resendMmsLabel)
                            TextButton(onClick = { onRetryMms(message) }, content = retryMmsLabel)
                        }
                        TextButton(onClick = { confirmingDelete.value = true }, content = deleteLabel)
                    }
                }
            }
        }
    }
    if (confirmingDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmingDelete.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingDelete.value = false
                        onDeleteMessage(message)
                    },
                    content = deleteLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmingDelete.value = false }, content = cancelDeleteLabel)
            },
            title = deleteMessageTitle,
            text = deleteMessageBody,
        )
    }
}

/** Time of the message, and for an outgoing one its delivery state, e.g. "Jan 5, 2025, 3:04 PM · Sent". */
private fun bubbleFootnote(message: UiMessage): String {
    val time = formatDate(message.timestampEpochMillis)
    if (message.incoming) return time
    val status = message.deliveryStatus.name.lowercase().replaceFirstChar { it.uppercase() }
    return "$time · $status"
}

/**
 * An image attachment shows as its picture (a tap opens it full screen); any other shows its name
 * with Open, which for a contact card opens the card. Every attachment can be saved.
 */
@Composable
private fun AttachmentView(
    attachment: UiAttachment,
    onSave: (UiAttachment) -> Unit,
    onOpenAttachment: (UiAttachment) -> Unit,
) {
    val image = if (attachment.mimeType.startsWith("image/")) {
        rememberDecodedImage(attachment.bytes, attachment.sourceUri)
    } else {
        null
    }
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = attachment.name,
            modifier = Modifier
                .widthIn(max = 260.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable { onOpenAttachment(attachment) },
        )
    } else {
        Text(text = attachment.name, style = MaterialTheme.typography.bodySmall)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        if (image == null) {
            TextButton(onClick = { onOpenAttachment(attachment) }, content = openLabel)
        }
        TextButton(onClick = { onSave(attachment) }, content = saveLabel)
    }
}

/**
 * The message's text with its links underlined and clickable, each opening a VIEW intent; a map
 * link shows as its location's label.
 */
@Composable
private fun MessageBodyText(body: String) {
    val context = LocalContext.current
    val text = remember(body) {
        buildAnnotatedString {
            var at = 0
            urlRanges(body).forEach { range ->
                append(body.substring(at, range.start))
                val link = LinkAnnotation.Url(range.url, TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))) {
                    // No app to open the link leaves the tap without effect.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(range.url))) }
                }
                withLink(link) { append(mapLocation(range.url)?.label ?: body.substring(range.start, range.end)) }
                at = range.end
            }
            append(body.substring(at))
        }
    }
    Text(text = text)
}
