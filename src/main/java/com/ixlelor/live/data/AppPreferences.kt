/*
 * Persists app-wide settings in one private SharedPreferences file, with a getter and setter per
 * setting, and each call reopens the file by name instead of holding a reference. Language tags
 * pass through AppLanguageCatalog.normalize on both read and write. Muted channels are one string
 * set that is read, copied, changed and written back. Writes use apply(), so the disk write
 * happens in the background, but later reads in the same process already see the new value.
 */
package com.ixlelor.live.data

import android.content.Context

object AppPreferences {
    private const val FILE = "belgi_live_preferences"
    private const val KEY_LANGUAGE = "app_language"
    private const val KEY_NOTIFICATIONS = "notifications_enabled"
    private const val KEY_APP_LOCK = "app_lock_enabled"
    private const val KEY_LAST_BACKGROUND = "last_background_at"
    private const val KEY_MUTED_CHANNELS = "muted_channels"
    private const val KEY_LAST_VOLUME = "last_volume"
    private const val KEY_DISMISSED_UPDATE = "dismissed_update_code"

    fun language(context: Context): String? =
        AppLanguageCatalog.normalize(
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
        )

    fun setLanguage(context: Context, tag: String?) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .apply {
                // A null tag, or one that normalize maps to null, removes the key instead of
                // storing it, so the language returns to its unset state.
                AppLanguageCatalog.normalize(tag)?.let { putString(KEY_LANGUAGE, it) } ?: remove(KEY_LANGUAGE)
            }
            .apply()
    }

    /**
     * Defaults to true, so notifications stay on until explicitly turned off.
     */
    fun notificationsEnabled(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_NOTIFICATIONS, true)

    fun setNotificationsEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply()
    }

    /**
     * Defaults to false, so the lock is off until the user enables it.
     */
    fun appLockEnabled(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_APP_LOCK, false)

    fun setAppLockEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_APP_LOCK, enabled).apply()
    }

    /**
     * 0L means no background time has been recorded yet.
     */
    fun lastBackgroundAt(context: Context): Long =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(KEY_LAST_BACKGROUND, 0L)

    fun setLastBackgroundAt(context: Context, at: Long) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_BACKGROUND, at).apply()
    }

    /**
     * The set from getStringSet must not be modified in place, so a copy is returned, and
     * setChannelMuted edits a copy of that.
     */
    fun mutedChannels(context: Context): Set<String> =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getStringSet(KEY_MUTED_CHANNELS, emptySet())
            .orEmpty()
            .toSet()

    fun isChannelMuted(context: Context, slug: String): Boolean = slug in mutedChannels(context)

    /**
     * A fresh set is written back rather than the stored instance. Muting an already muted slug,
     * or unmuting one that is absent, writes back an unchanged set.
     */
    fun setChannelMuted(context: Context, slug: String, muted: Boolean) {
        val values = mutedChannels(context).toMutableSet()
        if (muted) values += slug else values -= slug
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putStringSet(KEY_MUTED_CHANNELS, values).apply()
    }

    /**
     * The value is clamped to 0..1 on both read and write, with 1 as the default; for example, a
     * stored 1.4 reads as 1.0.
     */
    fun lastVolume(context: Context): Float =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getFloat(KEY_LAST_VOLUME, 1f).coerceIn(0f, 1f)

    fun setLastVolume(context: Context, volume: Float) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putFloat(KEY_LAST_VOLUME, volume.coerceIn(0f, 1f)).apply()
    }

    /**
     * 0 means no update has been dismissed.
     */
    fun dismissedUpdateCode(context: Context): Int =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_DISMISSED_UPDATE, 0)

    fun setDismissedUpdateCode(context: Context, code: Int) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY_DISMISSED_UPDATE, code).apply()
    }
}
