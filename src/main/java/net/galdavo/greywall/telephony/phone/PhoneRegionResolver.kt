/*
 * Resolves an uppercase two-letter region code, preferring a stored override over one detected
 * from the SIM. Detection tries the telephony manager for the default SMS subscription first, then
 * the default telephony manager, and returns "US" when neither gives a valid code.
 */
package net.galdavo.greywall.telephony.phone

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import net.galdavo.greywall.core.storage.PhoneRegionSettingsStore
import java.util.Locale

class PhoneRegionResolver(context: Context) {
    private val appContext = context.applicationContext
    private val settings = PhoneRegionSettingsStore(appContext)

    fun region(): String {
        // The override is returned as stored, without the two-letter check that detected values
        // pass through.
        return settings.countryOverride() ?: detectedRegion()
    }

    fun detectedRegion(): String {
        val telephonyManager = appContext.getSystemService(TelephonyManager::class.java)
        // Per-subscription lookup needs API 24, so older devices query only the default manager.
        val defaultSmsTelephonyManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SubscriptionManager.getDefaultSmsSubscriptionId()
                .takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID }
                ?.let { subscriptionId -> runCatching { telephonyManager.createForSubscriptionId(subscriptionId) }.getOrNull() }
        } else {
            null
        }

        val candidates = listOfNotNull(
            defaultSmsTelephonyManager?.safeSimCountry(),
            telephonyManager.safeSimCountry()
        )

        // For example " gb " becomes "GB", while "" or "USA" is rejected and the next candidate is
        // tried.
        return candidates.firstNotNullOfOrNull { validRegionOrNull(it) } ?: FALLBACK_REGION
    }

    fun override(): String? {
        return settings.countryOverride()
    }

    fun setOverride(region: String?) {
        settings.setCountryOverride(region)
    }

    private fun TelephonyManager?.safeSimCountry(): String? {
        // Any exception from reading the SIM country yields null, so detection moves on to the
        // next candidate.
        return if (this == null) null else runCatching { simCountryIso }.getOrNull()
    }

    private fun validRegionOrNull(value: String?): String? {
        val normalized = value?.trim()?.uppercase(Locale.ROOT) ?: return null
        return normalized.takeIf { it.matches(Regex("[A-Z]{2}")) }
    }

    private companion object {
        const val FALLBACK_REGION = "US"
    }
}
