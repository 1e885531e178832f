/*
 * Keeps the messaging screen state in a StateFlow, seeded from the controller's cached snapshot,
 * and reloads it from the controller on the IO dispatcher. Every reload goes through refresh(),
 * which repeats performRefresh while new requests arrive. Overlapping calls therefore become extra
 * passes instead of parallel loads, and the top-level helpers decide how each load merges into the
 * current state. Deletions and spam actions change the state first, then call the controller in a
 * launched coroutine, then refresh or roll back. A refresh counter keeps deleted addresses hidden.
 * One empty snapshot after shown content is ignored before the next one is accepted.
 */
package net.galdavo.greywall.data

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.galdavo.greywall.core.model.SpamMessage
import net.galdavo.greywall.core.model.TransportKind

/**
 * Only incoming unread messages with exactly this address flip to read, and matching conversations
 * with a positive unread count drop to zero; every other element is returned as the same instance.
 */
internal fun markConversationReadLocally(
    state: MessagingUiState,
    address: String,
): MessagingUiState {
    return state.copy(
        messages = state.messages.map { message ->
            if (message.address == address && message.incoming && !message.read) {
                message.copy(read = true)
            } else {
                message
            }
        },
        conversations = state.conversations.map { conversation ->
            if (conversation.address == address && conversation.unreadCount > 0) {
                conversation.copy(unreadCount = 0)
            } else {
                conversation
            }
        },
    )
}

/**
 * True only for a non-null but empty snapshot that arrives while content is shown, and only when
 * no empty snapshot has just been ignored. Example: with conversations on screen, the first empty
 * snapshot sees counter 0 and is held back; a second one in a row sees counter 1 and is accepted.
 */
internal fun shouldPreserveCurrentMessagingSnapshot(
    current: MessagingUiState,
    snapshot: MessagingSnapshot?,
    consecutiveEmptySnapshotRefreshes: Int,
): Boolean {
    return snapshot != null &&
        !snapshot.hasConversationContent() &&
        current.hasConversationContent() &&
        consecutiveEmptySnapshotRefreshes == 0
}

/**
 * A null snapshot (failed load) or a preserved one keeps the current messages, conversations and
 * contacts, while spam and drafts are always replaced. initialLoadComplete latches true once any
 * snapshot arrives or content exists. Spam progress labels survive only for ids still in the new
 * list, the bulk label is cleared, and pending-deletion addresses are filtered out last.
 */
internal fun mergeLoadedMessagingState(
    current: MessagingUiState,
    snapshot: MessagingSnapshot?,
    spam: List<SpamMessage>,
    drafts: List<DraftMessage>,
    preserveCurrentSnapshot: Boolean,
    hiddenConversationIds: Set<String> = emptySet(),
): MessagingUiState {
    return withoutConversations(
        current.copy(
            messages = snapshot?.messages?.takeUnless { preserveCurrentSnapshot }
                ?: current.messages,
            conversations = snapshot?.conversations?.takeUnless { preserveCurrentSnapshot }
                ?: current.conversations,
            contacts = snapshot?.contacts?.takeUnless { preserveCurrentSnapshot } ?: current.contacts,
            spam = spam,
            drafts = drafts,
            initialLoadComplete = current.initialLoadComplete || snapshot != null || current.hasConversationContent(),
            spamActions = current.spamActions.filterKeys { spamId -> spam.any { it.id == spamId } },
            spamBulkAction = null,
        ),
        conversationIds = hiddenConversationIds,
    )
}

/**
 * Drafts are matched through their conversationId against the same address set. An empty set
 * returns the very same state object.
 */
internal fun withoutConversations(
    state: MessagingUiState,
    conversationIds: Set<String>,
): MessagingUiState {
    if (conversationIds.isEmpty()) return state
    return state.copy(
        messages = state.messages.filterNot { it.address in conversationIds },
        conversations = state.conversations.filterNot { it.address in conversationIds },
        drafts = state.drafts.filterNot { it.conversationId in conversationIds },
    )
}

/**
 * Without a cached snapshot the state starts empty and not loaded. A cached snapshot counts as
 * loaded only when it holds messages or conversations.
 */
internal fun messagingStateFromCachedSnapshot(snapshot: MessagingSnapshot?): MessagingUiState {
    if (snapshot == null) return MessagingUiState()
    return MessagingUiState(
        messages = snapshot.messages,
        conversations = snapshot.conversations,
        contacts = snapshot.contacts,
        initialLoadComplete = snapshot.hasConversationContent(),
    )
}

/**
 * Contacts alone never count as conversation content, here or in the snapshot variant below.
 */
internal fun MessagingUiState.hasConversationContent(): Boolean {
    return messages.isNotEmpty() || conversations.isNotEmpty()
}

internal fun MessagingSnapshot.hasConversationContent(): Boolean {
    return messages.isNotEmpty() || conversations.isNotEmpty()
}

/**
 * For MMS, restore and allow report a started download rather than a restored message; BLOCK and
 * DELETE wording ignores the transport.
 */
internal fun spamActionSuccessMessage(
    action: SpamAction,
    transport: TransportKind,
): String {
    return when (action) {
        SpamAction.RESTORE -> if (transport == TransportKind.MMS) "MMS download started" else "Message restored"
        SpamAction.ALLOW -> if (transport == TransportKind.MMS) {
            "Sender allowed; MMS download started"
        } else {
            "Sender allowed; message restored"
        }
        SpamAction.BLOCK -> "Sender blocked"
        SpamAction.DELETE -> "Spam message deleted"
    }
}

internal class MessagingStateStore(
    private val controller: GreywallController,
) {
    private val _state = MutableStateFlow(messagingStateFromCachedSnapshot(controller.cachedMessagingSnapshot()))
    val state: StateFlow<MessagingUiState> = _state.asStateFlow()

    private var refreshJob: Job? = null
    /**
     * Set for the whole refresh() loop. refreshPending and pendingRefreshShowSync collect calls
     * made meanwhile, so the loop runs another pass instead of starting a second concurrent
     * refresh.
     */
    private var refreshInProgress = false
    private var refreshPending = false
    private var pendingRefreshShowSync = false

    // Deleted addresses stay hidden until a refresh completed after the deletion no longer returns them.
    private val pendingConversationDeletions = mutableSetOf<String>()
    /**
     * Maps an address to the completedRefreshSequence value that must be reached before the
     * address leaves pendingConversationDeletions. Entries are added only after a successful
     * delete.
     */
    private val deletionReleaseAfterRefresh = mutableMapOf<String, Long>()
    /**
     * Counts refreshes whose snapshot loaded; a failed snapshot never advances it.
     */
    private var completedRefreshSequence = 0L
    /**
     * Only incremented when its value is 0 and only ever reset to 0, so it stays 0 or 1.
     */
    private var consecutiveEmptySnapshotRefreshes = 0

    fun requestRefresh(
        scope: CoroutineScope,
        delayMillis: Long = DEFAULT_REFRESH_DELAY_MILLIS,
    ) {
        // While a refresh runs, this request becomes one more pass of that loop and always asks
        // for loading to be cleared at its end.
        if (refreshInProgress) {
            refreshPending = true
            pendingRefreshShowSync = true
            return
        }

        // This runs only while no refresh is marked in progress, so cancelling drops an earlier
        // request still waiting out its delay; a burst of calls collapses into one refresh 120 ms
        // after the last.
        refreshJob?.cancel()
        refreshJob = scope.launch {
            if (delayMillis > 0) {
                delay(delayMillis)
            }
            refresh()
        }
    }

    /**
     * A call made while the loop is running returns at once without waiting for the data. showSync
     * lets a pass raise loading on an empty screen, and loading is cleared after the loop if any
     * pass asked for sync.
     */
    suspend fun refresh(showSync: Boolean = true) {
        if (refreshInProgress) {
            refreshPending = true
            pendingRefreshShowSync = pendingRefreshShowSync || showSync
            return
        }

        refreshInProgress = true
        var stopLoadingAtEnd = showSync
        var requestShowSync = showSync
        try {
            do {
                // Cleared before each pass, so only requests arriving during it, or deletions
                // released by it, cause another pass.
                refreshPending = false
                pendingRefreshShowSync = false
                performRefresh(requestShowSync)
                // Example: refresh(false) with a request arriving mid-pass runs a second pass with
                // showSync true, which turns stopLoadingAtEnd on, so loading is reset after the
                // loop.
                requestShowSync = pendingRefreshShowSync
                stopLoadingAtEnd = stopLoadingAtEnd || requestShowSync
            } while (refreshPending)
        } finally {
            // Reset even when a pass throws, so later refreshes do not keep returning early.
            refreshInProgress = false
        }
        if (stopLoadingAtEnd) {
            _state.update { current -> current.copy(loading = false) }
        }
    }

    /**
     * Blank addresses are ignored. The read marks apply locally at once, while the controller
     * write runs on IO with any failure swallowed, leaving the local marks in place.
     */
    fun markConversationDisplayed(scope: CoroutineScope, address: String) {
        if (address.isBlank()) return
        _state.update { current -> markConversationReadLocally(current, address) }
        scope.launch {
            withContext(Dispatchers.IO) {
                runCatching { controller.markConversationRead(address) }
            }
        }
    }

    private suspend fun performRefresh(
        showSync: Boolean,
    ) {
        // Loading is raised only when nothing is shown yet, so refreshes over existing history do
        // not set it.
        if (showSync && !_state.value.hasConversationContent()) {
            _state.update { current -> current.copy(loading = true) }
        }

        // A snapshot failure is logged and becomes null, which the merge treats as keep-current.
        // Spam and draft failures instead become empty lists that replace the shown ones. The
        // three loads run one after another.
        val snapshot = withContext(Dispatchers.IO) {
            runCatching { controller.messagingSnapshot() }
                .onFailure { error ->
                    Log.w(LOG_TAG, "Messaging snapshot refresh failed; keeping cached history", error)
                }
                .getOrNull()
        }
        val spam = withContext(Dispatchers.IO) {
            runCatching { controller.spam() }.getOrDefault(emptyList())
        }
        val drafts = withContext(Dispatchers.IO) {
            runCatching { controller.draftMessages() }.getOrDefault(emptyList())
        }
        val loaded = withContext(Dispatchers.IO) {
            LoadedMessagingState(
                snapshot = snapshot,
                spam = spam,
                drafts = drafts,
            )
        }

        // Decided from the state before the merge and from the counter before it is updated below.
        val preserveCurrentSnapshot = shouldPreserveCurrentMessagingSnapshot(
            _state.value,
            snapshot = loaded.snapshot,
            consecutiveEmptySnapshotRefreshes = consecutiveEmptySnapshotRefreshes,
        )
        // Copied so the update lambda, which MutableStateFlow.update may rerun, sees a fixed set.
        val pendingDeletions = pendingConversationDeletions.toSet()
        _state.update { current ->
            mergeLoadedMessagingState(
                current,
                snapshot = loaded.snapshot,
                spam = loaded.spam,
                drafts = loaded.drafts,
                preserveCurrentSnapshot = preserveCurrentSnapshot,
                hiddenConversationIds = pendingDeletions,
            )
        }

        // Without a snapshot, the sequence, the counter and the deletion releases are all left
        // untouched.
        val loadedSnapshot = loaded.snapshot ?: return
        completedRefreshSequence += 1
        // Content resets the counter, and an ignored empty snapshot increments it. An accepted
        // empty snapshot resets it and is written to the cache; a snapshot with content is not
        // written from here.
        if (loadedSnapshot.hasConversationContent()) {
            consecutiveEmptySnapshotRefreshes = 0
        } else if (preserveCurrentSnapshot) {
            consecutiveEmptySnapshotRefreshes += 1
        } else {
            consecutiveEmptySnapshotRefreshes = 0
            withContext(Dispatchers.IO) {
                controller.saveMessagingSnapshotCache(loadedSnapshot)
            }
        }

        // Example: a delete that succeeded at sequence 4 is released when this becomes the fifth
        // completed snapshot. refreshPending then makes refresh() run one more pass, which merges
        // without hiding those addresses.
        val releasedDeletions = deletionReleaseAfterRefresh
            .filterValues { releaseSequence -> completedRefreshSequence >= releaseSequence }
            .keys
        if (releasedDeletions.isNotEmpty()) {
            pendingConversationDeletions.removeAll(releasedDeletions)
            releasedDeletions.forEach { address -> deletionReleaseAfterRefresh.remove(address) }
            refreshPending = true
        }
    }

    /**
     * Addresses are canonicalised, and blanks and those already pending deletion are dropped;
     * nothing happens if none remain. The conversations vanish from state at once with deleting
     * and loading set, and stay hidden through refreshes until released.
     */
    fun deleteConversations(
        scope: CoroutineScope,
        addresses: Collection<String>,
        showMessage: (String) -> Unit,
    ) {
        val normalizedAddresses = addresses
            .map(controller::canonicalAddress)
            .filter(String::isNotBlank)
            .toSet()
            .minus(pendingConversationDeletions)
        if (normalizedAddresses.isEmpty()) return

        // Reset so the next empty snapshot is again held back while other conversations remain on
        // screen.
        consecutiveEmptySnapshotRefreshes = 0
        pendingConversationDeletions.addAll(normalizedAddresses)
        _state.update { current ->
            withoutConversations(current, normalizedAddresses).copy(
                deleting = true,
                loading = true,
            )
        }
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { controller.deleteConversations(normalizedAddresses) }
            }
            result
                .onSuccess { deletedRecords ->
                    val releaseSequence = completedRefreshSequence + 1
                    normalizedAddresses.forEach { address ->
                        deletionReleaseAfterRefresh[address] = releaseSequence
                    }
                    // refresh() is awaited, so the message follows the reload and reads, for
                    // example, "Deleted 1 message record" or "Deleted 3 message records".
                    refresh()
                    showMessage("Deleted $deletedRecords message record${if (deletedRecords == 1) "" else "s"}")
                }
                .onFailure { error ->
                    pendingConversationDeletions.removeAll(normalizedAddresses)
                    normalizedAddresses.forEach { address -> deletionReleaseAfterRefresh.remove(address) }
                    refresh()
                    showMessage(error.message ?: "Unable to delete conversations")
                }
        }
    }

    /**
     * A message already being acted on is ignored. It is removed from spam and given a progress
     * label before the controller call, and any failure restores the whole list captured at the
     * start.
     */
    fun runSpamAction(
        scope: CoroutineScope,
        message: SpamMessage,
        action: SpamAction,
        showMessage: (String) -> Unit,
    ) {
        if (_state.value.spamActions.containsKey(message.id)) return
        val previousSpam = _state.value.spam
        val progressText = when (action) {
            SpamAction.RESTORE -> if (message.transport == TransportKind.MMS) "Downloading" else "Restoring"
            SpamAction.ALLOW -> "Allowing"
            SpamAction.BLOCK -> "Blocking"
            SpamAction.DELETE -> "Deleting"
        }
        _state.update { current ->
            current.copy(
                spam = current.spam.filterNot { candidate -> candidate.id == message.id },
                loading = true,
                spamActions = current.spamActions + (message.id to progressText),
            )
        }
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val success = when (action) {
                        SpamAction.RESTORE -> controller.restoreSpam(message)
                        SpamAction.ALLOW -> controller.allowSpam(message)
                        SpamAction.BLOCK -> controller.blockSpam(message)
                        SpamAction.DELETE -> controller.deleteSpam(message.id)
                    }
                    // require throws with this text when the controller returns false; runCatching
                    // turns that into the failure branch, which shows it.
                    require(success) { "Action could not be completed" }
                }
            }
            result
                .onFailure { error ->
                    _state.update { current ->
                        current.copy(
                            spam = previousSpam,
                            loading = false,
                            spamActions = current.spamActions - message.id,
                        )
                    }
                    showMessage(error.message ?: "Spam action failed")
                }
                .onSuccess {
                    // refresh() then clears loading, either at the end of its own loop or, if a
                    // loop is already running, at the end of that one.
                    _state.update { current ->
                        current.copy(spamActions = current.spamActions - message.id)
                    }
                    refresh()
                    showMessage(spamActionSuccessMessage(action, message.transport))
                }
        }
    }

    /**
     * Nothing happens with no spam or while a bulk delete runs. Per-message labels are dropped
     * along with the list. Failure restores the captured list, and success reports, for example,
     * "Deleted 1 spam message" or "Deleted 3 spam messages".
     */
    fun deleteAllSpam(
        scope: CoroutineScope,
        showMessage: (String) -> Unit,
    ) {
        val previousSpam = _state.value.spam
        if (previousSpam.isEmpty() || _state.value.spamBulkAction != null) return
        _state.update { current ->
            current.copy(
                spam = emptyList(),
                loading = true,
                spamActions = emptyMap(),
                spamBulkAction = "Deleting all spam",
            )
        }
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { controller.deleteAllSpam() }
            }
            result
                .onFailure { error ->
                    _state.update { current ->
                        current.copy(
                            spam = previousSpam,
                            loading = false,
                            spamBulkAction = null,
                        )
                    }
                    showMessage(error.message ?: "Unable to delete spam")
                }
                .onSuccess { deleted ->
                    _state.update { current -> current.copy(spamBulkAction = null) }
                    refresh()
                    showMessage("Deleted $deleted spam message${if (deleted == 1) "" else "s"}")
                }
        }
    }

    private data class LoadedMessagingState(
        val snapshot: MessagingSnapshot?,
        val spam: List<SpamMessage>,
        val drafts: List<DraftMessage>,
    )

    private companion object {
        const val LOG_TAG = "GreywallMessages"
        const val DEFAULT_REFRESH_DELAY_MILLIS = 120L
    }
}
