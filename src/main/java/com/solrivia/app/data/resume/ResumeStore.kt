package com.solrivia.app.data.resume

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.solrivia.app.data.sync.SyncClock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Top-level delegate keeps one DataStore per process; two instances on "resume" would conflict.
 */
private val Context.resumeDataStore: DataStore<Preferences> by preferencesDataStore(name = "resume")

/**
 * Persistance du modèle local-first : référentiel de BASE (syncable, borné à [maxEntries])
 * + tombstones (effacements à retirer du serveur) + clearedAt
 * (frontière anti-résurrection du effacer-tout).
 */
class ResumeStore(
    private val context: Context,
    private val json: Json,
    private val syncClock: SyncClock,
) {
    private val keyEntries = stringPreferencesKey("entries")
    // key → deletedAt.
    private val keyTombstones = stringPreferencesKey("tombstones")
    // effacer tout : tout item dont updatedAt <= clearedAt est une résurrection → tombstone.
    private val keyClearedAt = longPreferencesKey("cleared_at")

    // Plafond de la base, plus-récent-d'abord.
    private val maxEntries = 30
    // Plafond des tombstones, plus-récents-d'abord.
    private val maxTombstones = 200

    /** Entrées actuelles, TRIÉES plus-récent-d'abord ([ResumeEntry.updatedAt] desc). */
    val entries: Flow<List<ResumeEntry>> = context.resumeDataStore.data.map { prefs ->
        decode(prefs[keyEntries])
    }

    /**
     * Missing or undecodable JSON yields an empty list instead of throwing. The next write then
     * replaces the stored value with what was decoded.
     */
    private fun decode(raw: String?): List<ResumeEntry> = runCatching {
        raw?.let { json.decodeFromString<List<ResumeEntry>>(it) } ?: emptyList()
    }.getOrDefault(emptyList())

    private fun decodeTombs(raw: String?): Map<String, Long> = runCatching {
        raw?.let { json.decodeFromString<Map<String, Long>>(it) } ?: emptyMap()
    }.getOrDefault(emptyMap())

    /**
     * This returns one snapshot of the flow, not updates.
     */
    suspend fun current(): List<ResumeEntry> = entries.first()

    /**
     * Fusionne la base locale et ses tombstones via [merge], puis persiste. Les tombstones
     * POUSSÉS ([pushedTombs]) sont retirés. Si effacer-tout est actif, toute entrée fusionnée
     * <= clearedAt est MUETÉE : elle devient tombstone daté clearedAt et n'est PAS posée dans
     * la base visible.
     */
    suspend fun applyPulled(
        pushedTombs: Map<String, Long>,
        merge: (List<ResumeEntry>, Map<String, Long>) -> List<ResumeEntry>,
    ) {
        context.resumeDataStore.edit { prefs ->
            val base = decode(prefs[keyEntries])
            val tombs = decodeTombs(prefs[keyTombstones])
            // A missing clearedAt reads as 0, and the `> 0` check below then turns muting off.
            // Muting only starts after clear() has run once.
            val clearedAt = prefs[keyClearedAt] ?: 0L
            val merged = merge(base, tombs)
            val visible = mutableListOf<ResumeEntry>()
            val muted = mutableListOf<ResumeEntry>()
            merged.forEach { e ->
                if (clearedAt > 0 && e.updatedAt <= clearedAt) muted.add(e) else visible.add(e)
            }
            // Borné à maxEntries, plus-récent-d'abord.
            val bounded = visible.sortedByDescending { it.updatedAt }.take(maxEntries)
            // Visible entries past the 30 most recent are dropped with no tombstone.
            prefs[keyEntries] = json.encodeToString(bounded)
            // Retire UNIQUEMENT les tombstones réellement POUSSÉS (même clé, même deletedAt) ;
            // les effacements postés PENDANT la poussée restent pour le prochain cycle.
            val kept = tombs.filterKeys { k -> pushedTombs[k] != tombs[k] }.toMutableMap()
            // Ajoute les items rendus invisibles par la frontière effacer-tout, datés clearedAt.
            for (e in muted) kept[e.key] = clearedAt
            // Muted items are dated clearedAt, which can be older than other tombstones. Past 200
            // entries they are the first to be dropped by the cap.
            prefs[keyTombstones] = json.encodeToString(boundTombs(kept))
        }
    }

    suspend fun positionFor(key: String): Long? =
        current().firstOrNull { it.key == key }?.positionMs

    /**
     * Pose une entrée de base : triée plus-récent-d'abord, bornée à [maxEntries],
     * et LÈVE un éventuel tombstone de cette clé (ré-ajout explicite l'emporte).
     */
    suspend fun upsert(entry: ResumeEntry) {
        context.resumeDataStore.edit { prefs ->
            val merged = (listOf(entry) + decode(prefs[keyEntries]).filter { it.key != entry.key })
                .sortedByDescending { it.updatedAt }.take(maxEntries)
            prefs[keyEntries] = json.encodeToString(merged)
            val tombs = decodeTombs(prefs[keyTombstones])
            // The tombstone map is rewritten only when the key was actually tombstoned. Removing a
            // key only shrinks the map, so no cap is needed.
            if (entry.key in tombs) prefs[keyTombstones] = json.encodeToString(tombs - entry.key)
        }
    }

    /** Retire une clé (suppression explicite) ET la pose en TOMBSTONE. */
    suspend fun remove(key: String) {
        context.resumeDataStore.edit { prefs ->
            val merged = decode(prefs[keyEntries]).filterNot { it.key == key }
            prefs[keyEntries] = json.encodeToString(merged)
            val tombs = decodeTombs(prefs[keyTombstones]).toMutableMap()
            // A second removal of the same key overwrites its date with the newer one.
            tombs[key] = syncClock.now()
            prefs[keyTombstones] = json.encodeToString(boundTombs(tombs))
        }
    }

    /** Efface tout : TOUTES les clés de base deviennent des tombstones datés
     * `clearedAt`, `clearedAt` persisté (frontière anti-résurrection). */
    suspend fun clear() {
        context.resumeDataStore.edit { prefs ->
            val clearedAt = syncClock.now()
            prefs[keyClearedAt] = clearedAt
            val snapshot = decode(prefs[keyEntries])
            // clearedAt is already stored at this point, so a clear on an empty base still mutes
            // older entries pulled later. The early return leaves the tombstones untouched.
            if (snapshot.isEmpty()) return@edit
            prefs[keyEntries] = json.encodeToString(emptyList<ResumeEntry>())
            val tombs = decodeTombs(prefs[keyTombstones]).toMutableMap()
            snapshot.forEach { entry -> tombs[entry.key] = clearedAt }
            prefs[keyTombstones] = json.encodeToString(boundTombs(tombs))
        }
    }

    /**
     * Supprime toutes les entrées de base dont la clé est l'un des [prefixes] suivi d'un
     * entier (ex `radio:12`). Sans effet si [prefixes] est vide.
     * NOTE : ne met PAS en tombstones.
     */
    suspend fun removeWhere(prefixes: List<String>) {
        if (prefixes.isEmpty()) return
        // A key matches only when a prefix is followed by a whole integer. With prefix "radio:",
        // "radio:12" and "radio:-3" are removed, but "radio:abc" and "radio:" are kept.
        context.resumeDataStore.edit { prefs ->
            val merged = decode(prefs[keyEntries]).filterNot { e ->
                prefixes.any { p -> e.key.startsWith(p) && e.key.removePrefix(p).toIntOrNull() != null }
            }
            prefs[keyEntries] = json.encodeToString(merged)
        }
    }

    /** Garde les [maxTombstones] tombstones les PLUS RÉCENTS. */
    private fun boundTombs(tombs: Map<String, Long>): Map<String, Long> =
        tombs.entries.sortedByDescending { it.value }
            .take(maxTombstones)
            .associate { it.toPair() }

    /**
     * This is a snapshot taken outside any edit, and tombstones can change after it. applyPulled
     * therefore compares deletedAt before removing a pushed tombstone.
     */
    suspend fun tombstones(): Map<String, Long> =
        decodeTombs(context.resumeDataStore.data.first()[keyTombstones])
}
