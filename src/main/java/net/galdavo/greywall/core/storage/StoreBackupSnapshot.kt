/*
 * Holds the store's collections in one value for backup. All fields but the first four default to
 * empty lists, so callers may leave them out.
 */
package net.galdavo.greywall.core.storage

import net.galdavo.greywall.core.model.SpamMessage

data class StoreBackupSnapshot(
    val spamMessages: List<SpamMessage>,
    val numberRules: List<GreywallStore.NumberRuleEntry>,
    val groupProfiles: List<GroupProfile>,
    val messageReactions: List<MessageReaction>,
    val conversationBackgrounds: List<ConversationBackground> = emptyList(),
    val conversationThemes: List<ConversationTheme> = emptyList(),
    val customThemeProfiles: List<CustomThemeProfile> = emptyList(),
    val contactAvatarSettings: List<ContactAvatarSetting> = emptyList(),
    val conversationEvents: List<ConversationEvent> = emptyList(),
)
