package com.solrivia.app.data.epg

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Persistencia de las fuentes de EPG adicionales en un DataStore Preferences.
 * Si el archivo está corrupto se sustituye por preferencias vacías.
 */
private val Context.extraEpgDataStore: DataStore<Preferences>
    by preferencesDataStore(
        name = "extra_epg",
        corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
    )

/**
 * The whole Extra EPG feature, persisted as one JSON blob.
 *
 * Sources are global (deduped by URL) but enabled per-portal: [ExtraEpgSourceEntry.accounts]
 * is the set of portal account keys that include the source. The portal-provided EPG is
 * per-account: [ExtraEpgData.portalSync] holds which portals treat the portal's own XMLTV
 * ([portalEpgUrl]) as one of their sources. That entry is never stored; effective config
 * assembly only includes it for opted-in portals. [ExtraEpgData.portalOffered] records which
 * portals have already been asked. Per-channel tvg-id overrides live under the channel's account.
 */
class ExtraEpgStore(
    private val context: Context,
    private val json: Json,
    /** The portal-EPG source URL, or blank when none is registered. */
    private val portalEpgUrl: String = "",
) {
    private val key = stringPreferencesKey("data")

    /**
     * A missing or unparseable blob reads as empty ExtraEpgData. The next update then writes a
     * fresh encoding over it.
     */
    private fun decode(s: String?): ExtraEpgData =
        s?.let { runCatching { json.decodeFromString<ExtraEpgData>(it) }.getOrNull() } ?: ExtraEpgData()

    private fun encode(d: ExtraEpgData): String = json.encodeToString<ExtraEpgData>(d)

    /** This account's effective config: its enabled sources, plus the portal's own XMLTV as a
     *  synthetic source when [includePortal] is set and the account opted into portal sync,
     *  plus its tag overrides. */
    private fun effective(
        d: ExtraEpgData, accountKey: String, includePortal: Boolean = true,
    ): ExtraEpgConfig {
        val owned = d.sources
            .filter { accountKey in it.accounts }
            .map { ExtraEpgSource(it.url, it.label) }
        // Guard blank even when opted in: no portal EPG is added when none is registered.
        val sources = if (portalEpgUrl.isNotBlank() && includePortal && accountKey in d.portalSync) {
            // The portal EPG always comes after the account's own sources.
            owned + ExtraEpgSource(portalEpgUrl, "Portal EPG")
        } else owned
        // An account with no overrides gets an empty map, never null.
        return ExtraEpgConfig(sources, d.tags[accountKey] ?: emptyMap())
    }

    fun data(): Flow<ExtraEpgData> = context.extraEpgDataStore.data.map { decode(it[key]) }

    /** Reactive variant for collectors that want live updates; always treats the portal EPG
     *  as portal-owned. */
    fun config(accountKey: String): Flow<ExtraEpgConfig> =
        context.extraEpgDataStore.data.map { effective(decode(it[key]), accountKey) }

    /**
     * A point-in-time config snapshot. When [portalOwned] is false the portal-EPG entry is
     * hidden regardless of per-portal opt-in.
     */
    suspend fun snapshot(accountKey: String, portalOwned: Boolean): ExtraEpgConfig =
        effective(decode(context.extraEpgDataStore.data.first()[key]), accountKey, portalOwned)

    private suspend fun update(f: (ExtraEpgData) -> ExtraEpgData) {
        // The decode, transform and encode all run inside one edit call, so each change applies to
        // the latest stored blob rather than to an earlier read.
        context.extraEpgDataStore.edit { it[key] = encode(f(decode(it[key]))) }
    }

    /**
     * Registers [url] as a source, unless a source with the same canonical URL already exists.
     * A missing scheme defaults to `http`; a blank URL is ignored.
     */
    suspend fun addSource(url: String, label: String = "") {
        val norm = url.trim().let {
            // let is inline, so this return exits addSource and nothing is stored.
            if (it.isEmpty()) return
            when {
                it.startsWith("http://", true) || it.startsWith("https://", true) -> it
                else -> "http://$it"
            }
        }
        val canon = canonicalUrl(norm)
        update { d ->
            if (d.sources.any { canonicalUrl(it.url) == canon }) d
            else d.copy(sources = d.sources + ExtraEpgSourceEntry(norm, label.trim()))
        }
    }

    /** Single chokepoint for "is this the same source?".
     *  Falls back to the trimmed raw string for anything HttpUrl won't
     *  parse (keeps add/remove symmetric for weird-but-stored URLs). */
    private fun canonicalUrl(u: String): String = u.trim().toHttpUrlOrNull()?.toString() ?: u.trim()

    /** Removes [url] from the source list for every portal. */
    suspend fun removeSource(url: String) {
        val canon = canonicalUrl(url)
        update { d -> d.copy(sources = d.sources.filter { canonicalUrl(it.url) != canon }) }
    }

    /** Enables/disables a source for one portal ([accountKey]). */
    suspend fun setSourceEnabled(url: String, accountKey: String, enabled: Boolean) {
        val canon = canonicalUrl(url)
        update { d ->
            d.copy(sources = d.sources.map {
                // An unknown URL leaves the list unchanged. Because accounts is a set, enabling
                // twice adds the key only once.
                if (canonicalUrl(it.url) != canon) it else it.copy(
                    accounts = if (enabled) it.accounts + accountKey else it.accounts - accountKey,
                )
            })
        }
    }

    /** Records [accountKey]'s portal-sync choice and marks it as offered. */
    suspend fun setPortalSyncEnabled(accountKey: String, enabled: Boolean) {
        // Disabling still marks the portal as offered, so it is not asked again.
        update { d ->
            d.copy(
                portalSync = if (enabled) d.portalSync + accountKey else d.portalSync - accountKey,
                portalOffered = d.portalOffered + accountKey,
            )
        }
    }

    /**
     * Records answers to a (possibly batched) portal-EPG offer: every portal in [offered] is
     * marked offered, and those of them also in [enabled] get sync turned on.
     */
    suspend fun answerPortalOffer(offered: Set<String>, enabled: Set<String>) {
        update { d ->
            d.copy(
                portalSync = d.portalSync + (enabled intersect offered),
                portalOffered = d.portalOffered + offered,
            )
        }
    }

    /**
     * Reconciles per-portal EPG state against [keys]: drops [ExtraEpgData.portalSync] opt-ins
     * and [ExtraEpgData.portalOffered] entries for portals no longer present. Returns whether
     * any opt-in was dropped.
     */
    suspend fun retainPortalSync(keys: Set<String>): Boolean {
        // Set inside the update lambda and read only after update has returned.
        var wasUnsynced = false
        update { d ->
            // Reuse the unchanged set instance so the no-op check below can compare by identity.
            val keptOffered = d.portalOffered.takeIf { it.all { k -> k in keys } } ?: (d.portalOffered intersect keys)
            // Three outcomes: nothing to drop returns d unchanged; only stale offered entries
            // copies just those; any stale opt-in also trims portalSync and sets the return flag.
            if (d.portalSync.all { it in keys } && keptOffered === d.portalOffered) d
            else if (d.portalSync.all { it in keys }) d.copy(portalOffered = keptOffered)
            else {
                wasUnsynced = true
                d.copy(portalSync = d.portalSync intersect keys, portalOffered = keptOffered)
            }
        }
        return wasUnsynced
    }

    /** Sets a per-channel tvg-id override, or clears it when [tvgId] is blank. */
    suspend fun setTag(accountKey: String, streamId: Int, tvgId: String) {
        val id = tvgId.trim()
        update { d ->
            val tags = d.tags[accountKey].orEmpty().toMutableMap()
            // Overrides are keyed by the stream id as a string.
            if (id.isEmpty()) tags.remove(streamId.toString()) else tags[streamId.toString()] = id
            // An account with no overrides left is removed entirely, so tags never holds an empty
            // map.
            d.copy(tags = if (tags.isEmpty()) d.tags - accountKey else d.tags + (accountKey to tags))
        }
    }

    suspend fun clearTag(accountKey: String, streamId: Int) = setTag(accountKey, streamId, "")

    /**
     * Every URL [d] references: the [ExtraEpgData.sources] entries some portal still enables,
     * plus the portal-provided EPG URL while any portal opts into it.
     */
    fun referencedUrls(d: ExtraEpgData): Set<String> {
        val urls = d.sources
            .filter { it.accounts.isNotEmpty() }
            .map { it.url }
            .toMutableSet()
        if (portalEpgUrl.isNotBlank() && d.portalSync.isNotEmpty()) urls += portalEpgUrl
        return urls
    }

    /** Drops all Extra EPG data for an account (sources stay, with the account removed). */
    suspend fun forget(accountKey: String) = update { d ->
        d.copy(
            sources = d.sources.map { it.copy(accounts = it.accounts - accountKey) },
            tags = d.tags - accountKey,
            portalSync = d.portalSync - accountKey,
            portalOffered = d.portalOffered - accountKey,
        )
    }
}
