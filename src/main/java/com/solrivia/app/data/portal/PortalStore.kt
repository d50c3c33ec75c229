package com.solrivia.app.data.portal

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Kept at top level so the process holds a single DataStore for this file; DataStore fails when
 * two active instances use the same file.
 */
private val Context.portalDataStore by preferencesDataStore(
    name = "portal",
    // A corrupt file is replaced by an empty store.
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

/**
 * The persisted portal binding, stored as JSON under a single preferences key.
 */
class PortalStore(private val context: Context, internal val json: Json) {
    private val keyBinding = stringPreferencesKey("binding")

    val current: Flow<PortalBinding?> =
        context.portalDataStore.data.map { prefs -> decode(prefs[keyBinding]) }

    val branding: Flow<PortalBranding?> = current.map { it?.branding }

    // An unreadable stored binding is treated as absent.
    private fun decode(stored: String?): PortalBinding? =
        stored?.let { runCatching { json.decodeFromString<PortalBinding>(it) }.getOrNull() }

    // Returns the latest stored value once, without waiting for later changes.
    suspend fun currentNow(): PortalBinding? = current.first()

    suspend fun save(binding: PortalBinding) {
        context.portalDataStore.edit { prefs ->
            prefs[keyBinding] = json.encodeToString(binding)
        }
    }

    suspend fun updateBranding(portalId: String, branding: PortalBranding) {
        // Reading the binding inside edit keeps the read and the write in one DataStore
        // transaction, so a concurrent save cannot be overwritten with stale data.
        context.portalDataStore.edit { prefs ->
            val existing = decode(prefs[keyBinding]) ?: return@edit
            // Only the binding for this portal is updated.
            if (existing.portalId != portalId) return@edit
            // A stored value that fails to decode is left untouched rather than replaced.
            prefs[keyBinding] = json.encodeToString(existing.copy(branding = branding))
        }
    }

    /** Stores [signature] on the binding if it still has [fingerprint]. */
    suspend fun dismissAdditions(fingerprint: String, signature: String) {
        context.portalDataStore.edit { prefs ->
            val existing = decode(prefs[keyBinding]) ?: return@edit
            // Only the binding with this fingerprint is updated.
            if (existing.fingerprint != fingerprint) return@edit
            prefs[keyBinding] = json.encodeToString(existing.copy(dismissedAdditions = signature))
        }
    }

    suspend fun clear() {
        // Only the binding key is removed; any other keys in the store remain.
        context.portalDataStore.edit { prefs -> prefs.remove(keyBinding) }
    }
}
