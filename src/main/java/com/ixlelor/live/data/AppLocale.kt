package com.ixlelor.live.data

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Seçilen uygulama dilini bir Context'e uygular; dil seçilmemişse Context
 * olduğu gibi döner.
 */
object AppLocale {
    fun wrap(base: Context): Context {
        val tag = AppPreferences.language(base) ?: return base
        val locale = Locale.forLanguageTag(tag)
        // Copies the current configuration so only locale fields change.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        // Direction follows the locale, so "ug" lays out right-to-left.
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}
