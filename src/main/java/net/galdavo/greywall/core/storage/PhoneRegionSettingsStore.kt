/*
 * Persists an optional two-letter country override in private shared preferences. Writes are
 * checked against libphonenumber's region table, and reads are filtered so that only two-letter
 * uppercase values come back.
 */
package net.galdavo.greywall.core.storage

import android.content.Context

import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.util.Locale

class PhoneRegionSettingsStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences("greywall_phone_region", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored or when the stored text is not exactly two characters.
     * For example, a stored "ca" reads back as "CA".
     */
    fun countryOverride(): String? =
        preferences.getString(KEY_COUNTRY_OVERRIDE, null)
            ?.uppercase(Locale.ROOT)
            ?.takeIf { it.length == 2 }

    fun setCountryOverride(value: String?) {
        val regionCode = value
            ?.trim()
            ?.uppercase(Locale.ROOT)
            .orEmpty()
        // Null, blank or all-whitespace input becomes empty, which clears the override instead of
        // failing.
        require(regionCode.isEmpty() || regionCode.matches(Regex("[A-Z]{2}"))) {
            "Use a two-letter country code such as US or CA"
        }
        require(
            regionCode.isEmpty() ||
                PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode) > 0,
        ) {
            "Enter a supported two-letter country code"
        }
        preferences.edit().apply {
            if (regionCode.isEmpty()) {
                remove(KEY_COUNTRY_OVERRIDE)
            } else {
                putString(KEY_COUNTRY_OVERRIDE, regionCode)
            }
            apply()
        }
    }

    private companion object {
        const val KEY_COUNTRY_OVERRIDE = "country_override"
    }
}
