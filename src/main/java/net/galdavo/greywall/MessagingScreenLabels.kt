/*
 * Holds fixed-text composable lambdas that fill UI slots on the messaging and contact screens.
 * Each one is a top-level value, so every read returns the same lambda instance rather than a new
 * one at each call site. Values typed with a RowScope receiver fit slots whose content runs inside
 * a Row, such as Material3 button content. Values without a receiver fit slots such as dialog
 * titles, dialog bodies or text field placeholders. Neither kind can be passed where the other is
 * expected.
 */
package net.galdavo.greywall

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The RowScope receiver lets this be passed directly as button content. The Text call itself uses
 * nothing from the scope.
 */
internal val startLabel: @Composable RowScope.() -> Unit = { Text("Start") }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * This has no receiver, so it cannot fill a RowScope slot. searchContactsDialogText holds the same
 * text as a separate value.
 */
internal val searchContactsLabel: @Composable () -> Unit = { Text("Search contacts") }

internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("Delete") }

internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val deleteMessageTitle: @Composable () -> Unit = { Text("Delete message?") }

/**
 * A long body string like this wraps over several lines by default, because Text does not cap its
 * line count.
 */
internal val deleteMessageBody: @Composable () -> Unit = {
                Text("This permanently deletes this message from Greywall on this device.")
            }

internal val compressAndSendLabel: @Composable RowScope.() -> Unit = { Text("Compress and send") }

internal val cancelCompressLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val mmsTooLargeText: @Composable () -> Unit = { Text("MMS attachment may be too large") }

internal val reviewLabel: @Composable RowScope.() -> Unit = { Text("Review") }

internal val messageText: @Composable () -> Unit = { Text("Message") }

internal val removeLabel: @Composable RowScope.() -> Unit = { Text("Remove") }

internal val retryMmsLabel: @Composable RowScope.() -> Unit = { Text("Retry MMS") }

/**
 * Same text as retryMmsLabel but a separate value, so changing one leaves the other as is. The
 * repeated "Cancel" labels work the same way. This one labels a message action's download retry.
 */
internal val retryMmsDownloadLabel: @Composable RowScope.() -> Unit = { Text("Retry MMS") }

internal val markSentLabel: @Composable RowScope.() -> Unit = { Text("Mark sent") }

internal val openLabel: @Composable RowScope.() -> Unit = { Text("Open") }

internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Save") }

internal val addContactLabel: @Composable RowScope.() -> Unit = { Text("Add contact") }

internal val cancelAddContactLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val contactCardTitle: @Composable () -> Unit = { Text("Contact card") }

internal val authorizeUnknownsLabel: @Composable RowScope.() -> Unit = { Text("Authorize unknowns") }

internal val cancelAuthorizeLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val reviewUnknownMembersText: @Composable () -> Unit = { Text("Review unknown members") }

/**
 * Emits no UI, so a slot that requires content can be filled while drawing nothing. emptyContentB,
 * emptyContentC and emptyContentD do the same as separate values.
 */
internal val emptyContentA: @Composable () -> Unit = {  }

internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Close") }

internal val messageActionsTitle: @Composable () -> Unit = { Text("Message actions") }

internal val resendMmsLabel: @Composable RowScope.() -> Unit = { Text("Resend MMS") }

internal val deleteMessageLabel: @Composable RowScope.() -> Unit = { Text("Delete message") }

internal val searchEmojiText: @Composable () -> Unit = { Text("Search emoji") }

/**
 * The explicit Color.White overrides the content color the enclosing button would otherwise pass
 * down. The text stays white under any theme or background.
 */
internal val saveWhiteLabel: @Composable RowScope.() -> Unit = { Text("Save", color = Color.White) }

internal val closeWhiteLabel: @Composable RowScope.() -> Unit = { Text("Close", color = Color.White) }

internal val emptyContentB: @Composable () -> Unit = {  }

internal val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val emptyContentC: @Composable () -> Unit = { }

internal val cancelContactActionsLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val editLabel: @Composable RowScope.() -> Unit = { Text("Edit") }

/**
 * Although it reads as a title, it carries a RowScope receiver, so it only fits row-scoped slots,
 * not a dialog title slot.
 */
internal val avatarSettingsTitle: @Composable RowScope.() -> Unit = { Text("Avatar settings") }

internal val updateContactPhotoLabel: @Composable RowScope.() -> Unit = { Text("Update contact photo") }

/**
 * Same text as deleteContactLabel below, kept as a separate value for a different contact action.
 */
internal val deleteContactActionLabel: @Composable RowScope.() -> Unit = { Text("Delete") }

internal val deleteContactLabel: @Composable RowScope.() -> Unit = { Text("Delete") }

internal val cancelDeleteContactLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val deleteContactTitle: @Composable () -> Unit = { Text("Delete contact?") }

internal val searchContactsDialogText: @Composable () -> Unit = { Text("Search contacts") }

/**
 * The headlineSmall style is read from MaterialTheme when this composes, so the "+" size follows
 * whatever theme encloses it.
 */
internal val addIconText: @Composable () -> Unit = { Text("+", style = MaterialTheme.typography.headlineSmall) }

internal val emptyContentD: @Composable () -> Unit = { }

internal val closeTextLabel: @Composable RowScope.() -> Unit = { Text("Close") }

internal val chooseLocalLabel: @Composable RowScope.() -> Unit = { Text("Choose local") }

internal val clearLocalLabel: @Composable RowScope.() -> Unit = { Text("Clear local") }

/**
 * Like the other labels here, this lambda only supplies the text; the action it labels is wired up
 * by whatever slot receives it.
 */
internal val clearGravatarLabel: @Composable RowScope.() -> Unit = { Text("Clear Gravatar") }
