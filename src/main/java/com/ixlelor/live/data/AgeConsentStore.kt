/*
 * Persists the "adult broadcasting" consent in a Preferences DataStore. It keeps a string set of
 * normalized account keys, plus one global boolean that is used when no account is given. Reads
 * and writes choose the same branch, so they stay in step.
 */
package com.ixlelor.live.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so every AgeConsentStore shares one DataStore for this file name; the
 * library rejects two active DataStores over the same file in one process.
 */
internal val Context.ageConsentDataStore: DataStore<Preferences> by preferencesDataStore("belgi_live_age")

class AgeConsentStore(context: Context) {
    private val store = context.ageConsentDataStore

    /**
     * "18+ yayın yapıyorum" beyanının kabul akışı. Hesap verilmişse hesaba
     * özel (kırpılmış, küçük harfli) kayda, boşsa eski tek global bayrağa bakar.
     */
    fun consent(account: String?): Flow<Boolean> =
        store.data.map {
            if (!account.isNullOrBlank()) {
                // A missing set reads as false.
                it[KEY_ACCOUNTS]?.contains(account.trim().lowercase()) == true
            } else {
                it[KEY_LEGACY] ?: false
            }
        }

    suspend fun setConsent(
        account: String?,
        value: Boolean,
    ) {
        store.edit {
            if (!account.isNullOrBlank()) {
                val key = account.trim().lowercase()
                val current = it[KEY_ACCOUNTS].orEmpty()
                // Adding a present key or removing an absent one leaves the set unchanged, so
                // repeated calls are idempotent; the read-modify-write runs inside edit's single
                // transaction.
                it[KEY_ACCOUNTS] = if (value) current + key else current - key
            } else {
                it[KEY_LEGACY] = value
            }
        }
    }

    private companion object {
        val KEY_LEGACY = booleanPreferencesKey("adult_consent")
        val KEY_ACCOUNTS = stringSetPreferencesKey("adult_consent_accounts")
    }
}
