package com.solrivia.app.data.engine

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solrivia.app.playback.engine.VodEngineKey
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The manual player-engine overrides and the auto memory,
 * persisted as one JSON blob in its own engine-prefs DataStore.
 */
class EngineOverrideStore(private val context: Context, private val json: Json) {
    /**
     * The single preference key holding the whole serialized blob; every read flow and every
     * update goes through it.
     */
    internal val key = stringPreferencesKey("data")

    /** A torn/corrupt blob reads as empty instead of throwing. */
    internal fun decode(serialized: String?): EngineOverrideData =
    run {
        // Nothing stored yet reads as empty data rather than an error.
        if (serialized == null) return@run EngineOverrideData()

        // Any decode failure falls back to empty data, so readers never fail on a bad blob.
        runCatching { json.decodeFromString<EngineOverrideData>(serialized) }
            .getOrNull()
            ?: EngineOverrideData()
    }

    private fun encode(data: EngineOverrideData): String = json.encodeToString(data)

    /**
     * Every DataStore emission decodes the whole blob again and projects it to this account.
     */
    fun config(accountKey: String): Flow<EngineConfig> =
        ConfigFlow(
            source = context.engineDataStore.data,
            store = this,
            accountKey = accountKey,
        )

    /** Reads the stored blob through [EngineOverrideData.forUpdate], not [decode]. */
    private suspend fun update(transform: EngineOverrideData.() -> EngineOverrideData) {
        // DataStore's edit is an atomic read-modify-write, so concurrent setters do not lose each
        // other's changes. If the transform throws, nothing is written and the stored blob is
        // kept.
        context.engineDataStore.edit { prefs ->
            prefs[key] = encode(EngineOverrideData.forUpdate(json, prefs[key]).transform())
        }
    }

    suspend fun setAccountDefault(accountKey: String, modeName: String) {
        update { withAccount(accountKey, modeName) }
    }

    suspend fun setChannel(accountKey: String, streamId: Int, modeName: String) {
        update { withChannel(accountKey, streamId, modeName) }
    }

    suspend fun rememberAuto(accountKey: String, streamId: Int, memory: AutoMemory) {
        update { withAuto(accountKey, streamId, memory) }
    }

    suspend fun forgetAuto(accountKey: String, streamId: Int) {
        update { withoutAuto(accountKey, streamId) }
    }

    /** The VOD resolver's view of one scope. */
    fun vodConfig(scope: String): Flow<VodEngineConfig> =
        VodConfigFlow(
            source = context.engineDataStore.data,
            store = this,
            scope = scope,
        )

    suspend fun setVodDefault(scope: String, modeName: String) {
        update { withVodDefault(scope, modeName) }
    }

    /** [memberKeys] are passed on to [EngineOverrideData.withVodItem]. */
    suspend fun setVodItem(
        scope: String,
        itemKey: String,
        modeName: String,
        memberKeys: Set<String> = emptySet(),
    ) {
        update { withVodItem(scope, itemKey, modeName, memberKeys) }
    }

    suspend fun rememberVodAuto(key: VodEngineKey, memory: AutoMemory) {
        // The key's group goes to the data layer along with scope and item.
        update { withVodAuto(key.scope, key.item, key.group, memory) }
    }

    suspend fun forgetVodAuto(scope: String, itemKey: String) {
        update { withoutVodAuto(scope, itemKey) }
    }

    /** Best-effort sweep of a signed-out identity's scoped VOD overrides and
     *  auto memory; an unreadable store is logged as a warning, not thrown. */
    suspend fun forgetVod(scope: String) {
        // Only these two exception types are swallowed; anything else, including cancellation,
        // propagates to the caller.
        try {
            update { withoutVod(scope) }
        } catch (e: SerializationException) {
            Log.w("EngineOverrides", "engine prefs unreadable; nothing dropped for the signed-out VOD scope", e)
        } catch (e: IllegalArgumentException) {
            Log.w("EngineOverrides", "engine prefs unreadable; nothing dropped for the signed-out VOD scope", e)
        }
    }

    /** Best-effort sweep of a signed-out identity's whole entry; an
     *  unreadable store is logged as a warning, not thrown. */
    suspend fun forget(accountKey: String) {
        // As in forgetVod, only serialization and argument errors are logged; others still throw.
        try {
            update { without(accountKey) }
        } catch (e: SerializationException) {
            Log.w("EngineOverrides", "engine prefs unreadable; nothing dropped for the signed-out line", e)
        } catch (e: IllegalArgumentException) {
            Log.w("EngineOverrides", "engine prefs unreadable; nothing dropped for the signed-out line", e)
        }
    }

    private companion object {
        const val TAG = "EngineOverrides"
    }
}
