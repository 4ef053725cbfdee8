@file:JvmName("ServerStoreKt")

package com.lanletra.app.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Single process-wide DataStore backing [ServerStore]. */
internal val Context.lanletraDataStore: DataStore<Preferences> by preferencesDataStore(name = "lanletra_prefs")
