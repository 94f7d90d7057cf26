@file:JvmName("DataStoreSessionStorageKt")

package com.ixlelor.live.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process for this file name.
 */
internal val Context.liveSessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "belgi_live_session")
