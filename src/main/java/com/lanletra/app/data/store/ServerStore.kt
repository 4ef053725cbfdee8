/*
 * Keeps server profiles, the active profile id and per-server cached stats snapshots as string
 * values in one Preferences DataStore. The profile list is stored as one JSON array. Readers
 * observe it through a Flow that decodes it again on each emission. Each write runs in a DataStore
 * edit block that decodes, changes and re-encodes the whole list, so one edit's reads and writes
 * are applied together. Stats snapshots use keys built from the server id, which lets server
 * removal delete the matching snapshot in the same edit.
 */
package com.lanletra.app.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lanletra.app.data.model.ServerProfile
import com.lanletra.app.data.model.StatsSnapshot
import com.lanletra.app.util.lanletraJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer

/** Single process-wide DataStore backing [ServerStore]. */
internal val Context.lanletraDataStore: DataStore<Preferences> by preferencesDataStore(name = "lanletra_prefs")

/**
 * Persists the user's [ServerProfile]s and which one is active.
 *
 * The profile list is stored as a single JSON string.
 */
class ServerStore(private val context: Context) {

    private val keyServers = stringPreferencesKey("servers_json")
    private val keyActive = stringPreferencesKey("active_id")

    // A missing, blank or undecodable list becomes an empty list instead of an error; unlike
    // decodeBook, the active id is passed on as stored, including an empty string.
    val book: Flow<ServerBook> = context.lanletraDataStore.data.map { prefs ->
        val servers = prefs[keyServers]?.takeIf { it.isNotBlank() }?.let {
            runCatching { lanletraJson.decodeFromString(ListSerializer(ServerProfile.serializer()), it) }.getOrDefault(emptyList())
        } ?: emptyList()
        ServerBook(profiles = servers, activeId = prefs[keyActive])
    }

    suspend fun upsert(profile: ServerProfile) {
        context.lanletraDataStore.edit { prefs ->
            val current = decodeBook(prefs[keyServers], prefs[keyActive])
            // Dropping any profile with the same id before appending keeps ids unique; an edited
            // profile therefore moves to the end of the list.
            val replaced = current.profiles.filterNot { it.id == profile.id } + profile
            prefs[keyServers] = lanletraJson.encodeToString(ListSerializer(ServerProfile.serializer()), replaced)
            // If the decoded book reports no active profile, the upserted profile becomes the
            // active one.
            if (current.active == null) prefs[keyActive] = profile.id
        }
    }

    suspend fun remove(id: String) {
        context.lanletraDataStore.edit { prefs ->
            val current = decodeBook(prefs[keyServers], prefs[keyActive])
            val remaining = current.profiles.filterNot { it.id == id }
            prefs[keyServers] = lanletraJson.encodeToString(ListSerializer(ServerProfile.serializer()), remaining)
            if (prefs[keyActive] == id) {
                // Deleting the active server makes the first remaining profile active; with none
                // left the key is set to an empty string, which decodeBook reads back as null.
                prefs[keyActive] = remaining.firstOrNull()?.id ?: ""
            }
            // Drop any cached stats snapshot for the deleted server too.
            prefs.remove(statsKey(id))
        }
    }

    suspend fun setActive(id: String) {
        // The id is written without checking that a profile with it exists.
        context.lanletraDataStore.edit { prefs -> prefs[keyActive] = id }
    }

    /* ---- Cached stats snapshot (per server) ---- */

    private fun statsKey(serverId: String): Preferences.Key<String> = stringPreferencesKey("stats_$serverId")

    /** Persists the latest fetched stats for [serverId]. */
    suspend fun saveStatsSnapshot(serverId: String, snapshot: StatsSnapshot) {
        context.lanletraDataStore.edit { prefs ->
            prefs[statsKey(serverId)] = lanletraJson.encodeToString(StatsSnapshot.serializer(), snapshot)
        }
    }

    /** Returns the last cached stats snapshot for [serverId], or null if none/unreadable. */
    suspend fun loadStatsSnapshot(serverId: String): StatsSnapshot? {
        // Takes one current value rather than observing changes; a missing or blank entry and a
        // decode failure both return null.
        val prefs = context.lanletraDataStore.data.first()
        val raw = prefs[statsKey(serverId)]?.takeIf { it.isNotBlank() } ?: return null
        return runCatching { lanletraJson.decodeFromString(StatsSnapshot.serializer(), raw) }.getOrNull()
    }

    /** Clears the cached stats snapshot for [serverId]. */
    suspend fun removeStatsSnapshot(serverId: String) {
        context.lanletraDataStore.edit { prefs -> prefs.remove(statsKey(serverId)) }
    }

    /* ---- Helpers on raw preference values ---- */

    private fun decodeBook(serversJson: String?, activeId: String?): ServerBook {
        val servers = serversJson?.takeIf { it.isNotBlank() }?.let {
            runCatching { lanletraJson.decodeFromString(ListSerializer(ServerProfile.serializer()), it) }.getOrDefault(emptyList())
        } ?: emptyList()
        // A blank active id is treated the same as no active id.
        return ServerBook(profiles = servers, activeId = activeId?.takeIf { it.isNotBlank() })
    }
}
