/*
 * Checks FilterSettingsStore and RetentionSettingsStore against their SharedPreferences files.
 * read(now) reports the open window only while now is before its end, and once it has expired
 * drops the stored key while keeping the mode. The retention setter throws on a day count it does
 * not offer, and the getter answers 30 when the file holds such a value.
 */
package net.galdavo.greywall.core

import org.robolectric.RuntimeEnvironment
import android.content.Context
import net.galdavo.greywall.core.model.FilterMode
import net.galdavo.greywall.core.storage.FilterSettingsStore
import net.galdavo.greywall.core.storage.RetentionSettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun filterSettingsDropAnExpiredOpenWindow() {
        val store = FilterSettingsStore(context)
        store.setMode(FilterMode.BLACKLIST)
        val until = System.currentTimeMillis() + 60_000L
        store.temporarilyOpenUntil(until)
        // One millisecond before the end the window is still reported; at exactly until it is
        // gone, so the end is exclusive.
        assertEquals(until, store.read(until - 1).temporarilyOpenUntilEpochMillis)
        val expired = store.read(until)
        assertNull(expired.temporarilyOpenUntilEpochMillis)
        assertEquals(FilterMode.BLACKLIST, expired.mode)
        val prefs = context.getSharedPreferences("greywall_filter_settings", Context.MODE_PRIVATE)
        // Reading the expired window also removed its key from the preferences file, so read has
        // that side effect.
        assertFalse(prefs.contains("temporarily_open_until"))
    }

    @Test
    fun retentionSettingsRefuseAnOptionTheyDoNotOffer() {
        val store = RetentionSettingsStore(context)
        // 45 is refused, and the getter still answers 30 because nothing was stored.
        assertThrows(IllegalArgumentException::class.java) { store.setSpamRetentionDays(45) }
        assertEquals(30, store.spamRetentionDays())
        // 0 is accepted for history retention and read back unchanged.
        store.setHistoryRetentionDays(0)
        assertEquals(0, store.historyRetentionDays())
        // Writing 45 straight into the preferences file skips the setter's check; the getter still
        // answers 30, not the stored value.
        context.getSharedPreferences("greywall_retention_settings", Context.MODE_PRIVATE)
            .edit().putInt(RetentionSettingsStore.KEY_SPAM_RETENTION_DAYS, 45).commit()
        assertEquals(30, store.spamRetentionDays())
    }
}
