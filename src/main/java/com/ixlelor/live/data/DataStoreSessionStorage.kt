/*
 * Keeps the login session in a Preferences DataStore and exposes it as a Flow. The Flow emits a
 * Session when the access token, refresh token and username are all present, and null otherwise.
 * save writes every field in one transaction. clear drops everything but the server URL, so
 * collectors get null after logout.
 */
package com.ixlelor.live.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * DataStore allows only one instance per file in a process, so this delegate on Context is the
 * single shared handle for "belgi_live_session".
 */
internal val Context.liveSessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "belgi_live_session")

class DataStoreSessionStorage(context: Context) : SessionStorage {
    private val store = context.liveSessionDataStore

    // This re-emits on every store change. A missing server URL, display name or expiry falls back
    // to the fixed URL, an empty string and 0.
    override val session: Flow<Session?> = store.data.map { preferences ->
        val accessToken = preferences[Keys.access]
        val refreshToken = preferences[Keys.refresh]
        val username = preferences[Keys.username]
        if (accessToken == null || refreshToken == null || username == null) {
            null
        } else {
            Session(
                serverUrl = preferences[Keys.serverUrl] ?: "https://live-server.example",
                username = username,
                accessToken = accessToken,
                refreshToken = refreshToken,
                displayName = preferences[Keys.displayName].orEmpty(),
                expiresAtMillis = preferences[Keys.expiresAt] ?: 0L,
            )
        }
    }

    override suspend fun save(session: Session) {
        // All six keys are written in one edit, so collectors never observe a half-saved session.
        store.edit { preferences ->
            preferences[Keys.serverUrl] = session.serverUrl
            preferences[Keys.username] = session.username
            preferences[Keys.access] = session.accessToken
            preferences[Keys.refresh] = session.refreshToken
            preferences[Keys.displayName] = session.displayName
            preferences[Keys.expiresAt] = session.expiresAtMillis
        }
    }

    override suspend fun clear() {
        store.edit { preferences ->
            // Only the server URL is kept after logout.
            preferences.remove(Keys.access)
            preferences.remove(Keys.refresh)
            preferences.remove(Keys.username)
            preferences.remove(Keys.displayName)
            preferences.remove(Keys.expiresAt)
        }
    }

    // These names are the stored identifiers, so renaming one leaves the existing saved value
    // unread.
    private object Keys {
        val serverUrl = stringPreferencesKey("server_url")
        val username = stringPreferencesKey("username")
        val access = stringPreferencesKey("access_token")
        val refresh = stringPreferencesKey("refresh_token")
        val displayName = stringPreferencesKey("display_name")
        val expiresAt = longPreferencesKey("access_expires_at")
    }
}
