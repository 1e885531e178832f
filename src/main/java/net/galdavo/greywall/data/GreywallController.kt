package net.galdavo.greywall.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import net.galdavo.greywall.core.storage.AvatarSettingsStore
import net.galdavo.greywall.core.storage.FilterSettingsStore
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.core.storage.RetentionSettingsStore
import net.galdavo.greywall.telephony.contacts.ContactResolver
import net.galdavo.greywall.telephony.mms.MmsTransport
import net.galdavo.greywall.telephony.phone.PhoneRegionResolver
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import net.galdavo.greywall.telephony.receive.MessageNotifier
import net.galdavo.greywall.telephony.send.SmsTransport

class GreywallController(
    context: Context,
    private val gravatarFetcher: GravatarFetcher = HttpGravatarFetcher(),
) {
    /**
     * Only the application context is kept, so this controller never holds an Activity alive past
     * its lifecycle; every store and transport below shares it.
     */
    private val appContext = context.applicationContext
    private val store = GreywallStore(appContext)
    private val telephony = TelephonyRepository(appContext)
    private val smsTransport = SmsTransport(appContext)
    private val mmsTransport = MmsTransport(appContext)
    private val messageNotifier = MessageNotifier(appContext)
    private val filterSettings = FilterSettingsStore(appContext)
    private val retentionSettings = RetentionSettingsStore(appContext)
    private val avatarSettings = AvatarSettingsStore(appContext)
    private val contacts = ContactResolver(appContext)
    private val attachmentReader = AttachmentReader(appContext)
    private val phoneRegion = PhoneRegionResolver(appContext)
    private val appSettings = appContext.getSharedPreferences("greywall_app_settings", Context.MODE_PRIVATE)
    private val drafts = appContext.getSharedPreferences("greywall_drafts", Context.MODE_PRIVATE)
    /**
     * The backup service gets the same two preference files the controller uses, so settings and
     * drafts it exports or restores are the live ones.
     */
    private val backupService = GreywallBackupService(
        context = appContext,
        appSettings = appSettings,
        drafts = drafts,
    )

    fun inbox(): List<UiMessage> {
        // A failed reconciliation must not block loading the inbox.
        runCatching { reconcileDownloadedMmsPlaceholders() }
            .onFailure { error ->
                Log.w(LOG_TAG, "MMS placeholder reconciliation failed; continuing with available messaging data", error)
            }
        // Contacts and number rules are loaded before messages because loadMessages takes both as
        // inputs; a failed contact read must still leave the inbox loadable.
        val contactList = loadContactsSafely()
        val senderRules = loadNumberRulesSafely()
        return loadMessages(contactList = contactList, senderRules = senderRules)
    }

    private companion object {
        private const val LOG_TAG = "GreywallMessages"
        /**
         * 307200 bytes is 300 KiB (300 × 1024), used when no MMS size limit is otherwise given.
         */
        private const val DEFAULT_MMS_MAX_BYTES = 307200
        private const val DEFAULT_MMS_IMAGE_MAX_EDGE = 1280
        /**
         * 96 KiB is a lower floor for image compression, kept well under the 300 KiB default MMS
         * limit.
         */
        private const val MIN_COMPRESSED_IMAGE_BYTES = 96 * 1024
        private const val MAX_ATTACHMENT_READ_BYTES = 5 * 1024 * 1024
        private const val MAX_BACKGROUND_IMAGE_BYTES = 10 * 1024 * 1024
        private const val MAX_CONTACT_PHOTO_BYTES = 2 * 1024 * 1024
        /**
         * Contact and group avatars share the contact photo cap of 2 MiB, so changing that one
         * value moves all three.
         */
        private const val MAX_CONTACT_AVATAR_BYTES = MAX_CONTACT_PHOTO_BYTES
        private const val MAX_GROUP_AVATAR_BYTES = MAX_CONTACT_PHOTO_BYTES
        private const val KEY_THEME = "theme"
        private const val KEY_DRAFT_IDS = "draft_ids"
        private const val KEY_CUSTOM_PALETTE = "custom_palette"
        private const val KEY_CUSTOM_PRIMARY = "custom_primary"
        private const val KEY_CUSTOM_FONT = "custom_font"
        private const val KEY_CUSTOM_FONT_SCALE = "custom_font_scale"
        private const val KEY_CUSTOM_FONT_SIZE = "custom_font_size"
        private const val KEY_CUSTOM_CRT_EFFECTS = "custom_crt_effects"
        private const val KEY_CUSTOM_CRT_MOVING_SCANLINE = "custom_crt_moving_scanline"
        /**
         * Scanline alpha is bounded to 0.0–1.0 and speed to 0.25–3.0 below; both default to 1.0.
         */
        private const val KEY_CUSTOM_CRT_MOVING_SCANLINE_ALPHA = "custom_crt_moving_scanline_alpha"
        private const val KEY_CUSTOM_CRT_MOVING_SCANLINE_SPEED = "custom_crt_moving_scanline_speed"
        private const val KEY_LOCATION_MAP_PROVIDER = "location_map_provider"
        private const val KEY_MY_CONTACT_CARD_NAME = "my_contact_card_name"
        private const val KEY_MY_CONTACT_CARD_PHONE = "my_contact_card_phone"
        private const val KEY_MY_CONTACT_CARD_EMAIL = "my_contact_card_email"
        private const val KEY_RICH_NOTIFICATIONS_PUBLIC = "rich_notifications_public"
        private const val DEFAULT_CUSTOM_CRT_MOVING_SCANLINE_ALPHA = 1.0f
        private const val MIN_CUSTOM_CRT_MOVING_SCANLINE_ALPHA = 0.0f
        private const val MAX_CUSTOM_CRT_MOVING_SCANLINE_ALPHA = 1.0f
        private const val DEFAULT_CUSTOM_CRT_MOVING_SCANLINE_SPEED = 1.0f
        private const val MIN_CUSTOM_CRT_MOVING_SCANLINE_SPEED = 0.25f
        private const val MAX_CUSTOM_CRT_MOVING_SCANLINE_SPEED = 3.0f
        /**
         * The global target and every mailbox target begin with a double underscore, keeping them
         * apart from ordinary background ids.
         */
        private const val GLOBAL_BACKGROUND_ID = "__global__"
        private const val MAILBOX_BACKGROUND_PREFIX = "__mailbox__:"
        private const val MESSAGING_SNAPSHOT_KEY = "messaging"
        /**
         * One global entry and four mailbox entries, each built as the prefix plus a mailbox name,
         * such as "__mailbox__:spam".
         */
        val PROFILE_BACKGROUND_TARGETS = listOf(
            GLOBAL_BACKGROUND_ID,
            "${MAILBOX_BACKGROUND_PREFIX}direct",
            "${MAILBOX_BACKGROUND_PREFIX}group",
            "${MAILBOX_BACKGROUND_PREFIX}spam",
            "${MAILBOX_BACKGROUND_PREFIX}drafts",
        )
    }
}
