@file:JvmName("AgeConsentStoreKt")

package com.ixlelor.live.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Only one DataStore may be open for this file per process, so this delegate must stay the only
 * one for "belgi_live_age".
 */
internal val Context.ageConsentDataStore: DataStore<Preferences> by preferencesDataStore("belgi_live_age")
