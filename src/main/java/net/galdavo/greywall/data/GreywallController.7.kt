package net.galdavo.greywall.data

import android.content.SharedPreferences
import android.net.Uri
import java.util.UUID
import net.galdavo.greywall.core.policy.PhoneNumberNormalizer
import net.galdavo.greywall.core.storage.AvatarSettingsStore
import net.galdavo.greywall.core.storage.AvatarSource
import net.galdavo.greywall.core.storage.ContactAvatarSetting
import net.galdavo.greywall.core.storage.ConversationBackground
import net.galdavo.greywall.core.storage.ConversationBackgroundKind
import net.galdavo.greywall.core.storage.ConversationTheme
import net.galdavo.greywall.core.storage.CustomThemeProfile
import net.galdavo.greywall.core.storage.CustomThemeProfileBackground
import net.galdavo.greywall.core.storage.GreywallStore
import net.galdavo.greywall.telephony.mms.MmsTransport
import net.galdavo.greywall.telephony.provider.TelephonyRepository
import net.galdavo.greywall.telephony.send.SmsTransport

class GreywallController(
    private val store: GreywallStore,
    private val telephony: TelephonyRepository,
    private val smsTransport: SmsTransport,
    private val mmsTransport: MmsTransport,
    private val avatarSettings: AvatarSettingsStore,
    private val attachmentReader: AttachmentReader,
    private val appSettings: SharedPreferences,
) {
    /**
     * Re-snapshots the live custom settings into an existing profile, keeping its id, name and
     * creation time. Throws if the id is unknown.
     */
    fun updateCustomThemeProfile(id: String, dark: Boolean = themeUsesDark()): UiCustomThemeProfile {
        val existing = store.customThemeProfile(id) ?: error("Theme profile not found")
        val profile = currentCustomThemeProfile(
            id = existing.id,
            name = existing.name,
            dark = dark,
            createdAtEpochMillis = existing.createdAtEpochMillis,
            updatedAtEpochMillis = System.currentTimeMillis()
        )
        store.upsertCustomThemeProfile(profile)
        return profile.toUiCustomThemeProfile()
    }

    /**
     * The name is checked against all profiles, with this profile's own id passed along so that
     * keeping its current name is not taken as a clash.
     */
    fun renameCustomThemeProfile(id: String, name: String): UiCustomThemeProfile {
        val existingProfiles = store.listCustomThemeProfiles(false)
        val existing = store.customThemeProfile(id) ?: error("Theme profile not found")
        val updated = existing.copy(
            name = validateCustomThemeProfileName(name, existingProfiles, existing.id),
            updatedAtEpochMillis = System.currentTimeMillis()
        )
        store.upsertCustomThemeProfile(updated)
        return updated.toUiCustomThemeProfile()
    }

    fun loadCustomThemeProfile(id: String): UiCustomThemeProfile {
        val profile = store.customThemeProfile(id) ?: error("Theme profile not found")
        setCustomTheme(
            palette = decodeCustomThemePalette(profile.paletteJson),
            font = profile.font,
            fontSize = profile.fontSize,
            scale = profile.fontScale,
            crtEffects = profile.crtEffects,
            crtMovingScanline = profile.crtMovingScanline,
            crtMovingScanlineSpeed = profile.crtMovingScanlineSpeed,
            crtMovingScanlineAlpha = profile.crtMovingScanlineAlpha
        )
        // The theme is selected after the palette and fonts are written, so the switch to Custom
        // reads the new values.
        setSelectedTheme(themeNameFor("Custom", profile.dark))
        applyCustomThemeProfileBackgrounds(profile)
        return profile.toUiCustomThemeProfile()
    }

    fun deleteCustomThemeProfile(id: String): Boolean = store.deleteCustomThemeProfile(id)

    /**
     * Only the keys under "custom_" are removed; "theme" is set back to "System" rather than
     * removed. Returns the number of conversation themes deleted, or 0 when they are kept.
     */
    fun resetThemeDefaults(resetConversationThemes: Boolean): Int {
        appSettings.edit()
            .putString("theme", "System")
            .remove("custom_primary")
            .remove("custom_palette")
            .remove("custom_font")
            .remove("custom_font_size")
            .remove("custom_font_scale")
            .remove("custom_crt_effects")
            .remove("custom_crt_moving_scanline")
            .remove("custom_crt_moving_scanline_speed")
            .remove("custom_crt_moving_scanline_alpha")
            .apply()
        return if (resetConversationThemes) store.deleteAllConversationThemes() else 0
    }

    /**
     * Falls back to the default color both when the key is missing and when the stored value fails
     * normalization.
     */
    private fun legacyCustomPrimary(): String =
        normalizedThemeHexColor(appSettings.getString("custom_primary", "#7C3AED")) ?: "#7C3AED"

    /**
     * Maps retired theme names onto current ones; unknown names, including ones already current,
     * pass through unchanged. Several old names collapse onto one, e.g. "AMOLED" and "Green CRT
     * Dark" both become "Green CRT".
     */
    private fun migrateThemeName(theme: String): String =
        when (theme) {
            "Light" -> "Greywall Light"
            "Dark" -> "Greywall Dark"
            "Green CRT Dark", "Green CRT Light" -> "Green CRT"
            "Orange CRT Light", "Orange CRT Dark" -> "Orange CRT"
            "AMOLED" -> "Green CRT"
            "Greywall Green" -> "Greywall Light"
            "Custom" -> "Custom Light"
            "High Contrast" -> "High Contrast Dark"
            "Midnight" -> "Midnight Dark"
            "Ocean" -> "Ocean Light"
            "Forest" -> "Forest Light"
            "Ember" -> "Ember Dark"
            "Rose" -> "Rose Light"
            "Teal" -> "Teal Light"
            "Slate" -> "Slate Dark"
            "Orange" -> "Orange Light"
            else -> theme
        }

    fun sendDirect(
        address: String,
        body: String,
        attachments: List<PickedAttachment>,
        enforceMmsLimit: Boolean = true
    ): SendResult {
        // Needs a non-blank address and either text or at least one attachment; an empty message
        // throws here, outside runCatching, rather than returning a Failure.
        require(address.isNotBlank() && (body.isNotBlank() || attachments.isNotEmpty()))
        val normalizedAddress = PhoneNumberNormalizer.normalizeForSend(address, defaultRegion())
        // Any exception from the transports becomes a Failure; its message is used, with a fixed
        // text when the message is null.
        return runCatching {
            if (attachments.isEmpty()) {
                // The outbox row is written before sending so its id can travel with the send
                // request.
                val messageId = telephony.recordSmsOutbox(normalizedAddress, body)
                val requestId = UUID.randomUUID().toString()
                SendResult.Success(
                    smsTransport.sendText(normalizedAddress, body, requestId = requestId, messageId = messageId)
                )
            } else {
                if (enforceMmsLimit) requireMmsAttachmentsWithinCarrierLimit(body, attachments)
                mmsTransport.sendOrdinary(listOf(normalizedAddress), body, attachments.toMmsOutboundAttachments())
                // An MMS goes out as a single message, so it always reports one part.
                SendResult.Success(partCount = 1)
            }
        }.getOrElse { SendResult.Failure(it.message ?: "Carrier send failed") }
    }

    fun sendGroup(
        recipients: List<String>,
        body: String,
        attachments: List<PickedAttachment>,
        enforceMmsLimit: Boolean = true
    ): SendResult {
        // The recipients are reduced to their carrier form first, and the minimum of two is
        // checked on that result, not on the raw list.
        val carrierRecipients = carrierGroupRecipients(recipients)
        require(carrierRecipients.size >= 2 && (body.isNotBlank() || attachments.isNotEmpty()))
        return runCatching {
            // The size limit only applies when there is something to attach; a text-only group
            // message skips it.
            if (enforceMmsLimit && attachments.isNotEmpty()) requireMmsAttachmentsWithinCarrierLimit(body, attachments)
            mmsTransport.sendOrdinary(carrierRecipients, body, attachments.toMmsOutboundAttachments())
            SendResult.Success(partCount = 1)
        }.getOrElse { SendResult.Failure(it.message ?: "Carrier group MMS send failed") }
    }

    /**
     * Attachments are capped at 5 MiB (5 * 1024 * 1024 = 5,242,880 bytes); background images below
     * get twice that.
     */
    fun pickAttachment(uri: Uri): PickedAttachment = attachmentReader.read(uri, 5 * 1024 * 1024)

    fun pickAttachments(uris: List<Uri>): List<PickedAttachment> = uris.map(::pickAttachment)

    fun pickBackgroundImage(uri: Uri): PickedBackgroundImage {
        val attachment = attachmentReader.read(uri, maxBytes = 10 * 1024 * 1024)
        // The check uses the reported MIME type only and ignores case, so "IMAGE/PNG" passes.
        require(attachment.mimeType.startsWith("image/", ignoreCase = true)) { "Choose an image file" }
        return PickedBackgroundImage(name = attachment.name, mimeType = attachment.mimeType, bytes = attachment.bytes)
    }

    /**
     * The global background sits under the reserved key "__global__" and falls back to blank, so
     * the result is never null.
     */
    fun globalConversationBackground(): UiConversationBackground =
        store.conversationBackground("__global__")?.toUiBackground() ?: UiConversationBackground.blank()

    fun conversationBackgroundOverride(conversationId: String): UiConversationBackground? {
        // Ids are made canonical for the default region, so different spellings of one number
        // share a single override.
        val canonicalId = canonicalConversationId(conversationId, defaultRegion())
        return store.conversationBackground(canonicalId)?.toUiBackground()
    }

    /**
     * A conversation override wins over the global background; the mailbox backgrounds play no
     * part here.
     */
    fun effectiveConversationBackground(conversationId: String): UiConversationBackground =
        conversationBackgroundOverride(conversationId) ?: globalConversationBackground()

    fun setGlobalConversationBackground(background: UiConversationBackground) {
        store.upsertConversationBackground(background.toStoreBackground("__global__"))
    }

    fun mailboxBackground(mailboxId: String): UiConversationBackground =
        store.conversationBackground("__mailbox__:$mailboxId")?.toUiBackground() ?: UiConversationBackground.blank()

    fun setMailboxBackground(mailboxId: String, background: UiConversationBackground) {
        store.upsertConversationBackground(background.toStoreBackground("__mailbox__:$mailboxId"))
    }

    fun setConversationBackgroundOverride(conversationId: String, background: UiConversationBackground) {
        val canonicalId = canonicalConversationId(conversationId, defaultRegion())
        store.upsertConversationBackground(background.toStoreBackground(canonicalId))
    }

    fun clearConversationBackgroundOverride(conversationId: String) {
        store.deleteConversationBackground(canonicalConversationId(conversationId, defaultRegion()))
    }

    fun conversationThemeOverride(conversationId: String): UiConversationTheme? =
        store.conversationTheme(canonicalConversationId(conversationId, defaultRegion()))?.let { theme ->
            UiConversationTheme(dark = theme.dark, palette = decodeCustomThemePalette(theme.paletteJson))
        }

    fun setConversationThemeOverride(conversationId: String, theme: UiConversationTheme) {
        store.upsertConversationTheme(
            ConversationTheme(
                conversationId = canonicalConversationId(conversationId, defaultRegion()),
                dark = theme.dark,
                paletteJson = encodeCustomThemePalette(theme.palette),
                updatedAtEpochMillis = System.currentTimeMillis()
            )
        )
    }

    fun clearConversationThemeOverride(conversationId: String) {
        store.deleteConversationTheme(canonicalConversationId(conversationId, defaultRegion()))
    }

    /**
     * A lookup key of only whitespace counts as missing, and the key falls back to the numeric
     * contact id.
     */
    private fun contactAvatarKey(contactId: Long, lookupKey: String?): String =
        lookupKey?.trim()?.ifBlank { null } ?: "contact:$contactId"

    /**
     * Walks the sources in order and returns the first that yields something. A stored override
     * source narrows the walk to that single source, with no fallback to the global priority; with
     * no stored setting or no override, the priority from avatarSettings applies. If nothing
     * matches, every field of the result is null.
     */
    private fun resolveContactAvatar(
        photoThumbnailUri: String?,
        storedAvatar: ContactAvatarSetting?
    ): ResolvedContactAvatar {
        val requestedSource = storedAvatar?.overrideSource
        val sources = if (storedAvatar == null || requestedSource == null) avatarSettings.avatarPriority() else listOf(requestedSource)
        sources.forEach { source ->
            when (source) {
                AvatarSource.LOCAL -> {
                    val bytes = storedAvatar?.localAvatarBytes
                    if (bytes != null) {
                        // storedAvatar is non-null here because bytes came from it, so the smart
                        // cast holds.
                        return ResolvedContactAvatar(bytes, storedAvatar.localAvatarMimeType, null, source)
                    }
                }

                AvatarSource.CONTACT -> {
                    // A blank thumbnail URI counts as absent, so the next source in the priority
                    // is tried.
                    if (!photoThumbnailUri.isNullOrBlank()) {
                        return ResolvedContactAvatar(null, null, photoThumbnailUri, source)
                    }
                }

                AvatarSource.GRAVATAR -> {
                    val bytes = storedAvatar?.gravatarAvatarBytes
                    if (bytes != null) {
                        return ResolvedContactAvatar(bytes, storedAvatar.gravatarAvatarMimeType, null, source)
                    }
                }
            }
        }
        return ResolvedContactAvatar(null, null, null, null)
    }

    private fun ConversationBackground.toUiBackground(): UiConversationBackground =
        UiConversationBackground(
            kind = kind,
            colorHex = colorHex,
            imageBytes = imageBytes,
            imageMimeType = imageMimeType,
            imageAlpha = imageAlpha
        )

    /**
     * Mirrors kind into the stored row: color survives only for COLOR, image bytes and MIME type
     * only for IMAGE, so a switch of kind drops the stale payload. Alpha is clamped to 0..1, e.g.
     * 1.4 is stored as 1.0 and -0.2 as 0.0.
     */
    private fun UiConversationBackground.toStoreBackground(conversationId: String): ConversationBackground =
        ConversationBackground(
            conversationId = conversationId,
            kind = kind,
            colorHex = colorHex.takeIf { kind == ConversationBackgroundKind.COLOR },
            imageBytes = imageBytes.takeIf { kind == ConversationBackgroundKind.IMAGE },
            imageMimeType = imageMimeType.takeIf { kind == ConversationBackgroundKind.IMAGE },
            imageAlpha = imageAlpha.coerceIn(0f, 1f),
            updatedAtEpochMillis = System.currentTimeMillis()
        )

    // Snapshots the current custom theme settings and the profile background targets into a profile.
    private fun currentCustomThemeProfile(
        id: String,
        name: String,
        dark: Boolean,
        createdAtEpochMillis: Long,
        updatedAtEpochMillis: Long
    ): CustomThemeProfile {
        val paletteJson = encodeCustomThemePalette(customThemePalette())
        val font = customThemeFont()
        val fontSize = customThemeFontSize()
        val fontScale = customThemeFontScale()
        val crtEffects = customThemeCrtEffects()
        val crtMovingScanline = customThemeCrtMovingScanline()
        val crtMovingScanlineSpeed = customThemeCrtMovingScanlineSpeed()
        val crtMovingScanlineAlpha = customThemeCrtMovingScanlineAlpha()
        // Each profile always carries one entry per target; a target with no stored background is
        // saved as BLANK so that loading the profile clears it rather than leaving the old one in
        // place.
        val backgrounds = PROFILE_BACKGROUND_TARGETS.map { target ->
            store.conversationBackground(target)?.toCustomThemeProfileBackground(target)
                ?: CustomThemeProfileBackground(target, ConversationBackgroundKind.BLANK)
        }
        return CustomThemeProfile(
            id,
            name,
            dark,
            paletteJson,
            font,
            fontSize,
            fontScale,
            crtEffects,
            crtMovingScanline,
            crtMovingScanlineSpeed,
            crtMovingScanlineAlpha,
            backgrounds,
            createdAtEpochMillis,
            updatedAtEpochMillis
        )
    }
}
