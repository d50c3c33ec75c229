/*
 * Two-way sync of resume positions, title and channel favourites, EPG reminders and recent
 * channels with the portal's sync endpoint. sync takes the mutex, checks the current portal
 * binding, then runs syncLocked on the IO dispatcher. syncLocked snapshots every store and its
 * tombstones, strips credentials and non-owned images, drops oversized entries, and POSTs one JSON
 * payload. parsePull turns the answer into capped, decoded lists, which are re-checked against the
 * accounts signed in now. Each store then gets a merge lambda built from merge and mergeTombs.
 * Because withNoSyncRunning shares the same mutex, callers can hold off a cycle while they change
 * stores.
 */
package com.solrivia.app.data.sync

import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.favorites.FavoritesStore
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.portal.PortalStore
import com.solrivia.app.data.recent.RecentChannel
import com.solrivia.app.data.recent.RecentChannelsStore
import com.solrivia.app.data.reminders.EpgReminder
import com.solrivia.app.data.reminders.EpgReminderManager
import com.solrivia.app.data.resume.ResumeEntry
import com.solrivia.app.data.resume.ResumeStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cloud sync of resume entries, title and channel favourites, EPG reminders and recent channels.
 *
 * Each cycle POSTs the local data plus its tombstones to the portal and merges the answer back
 * into the local stores. Last-write-wins per key (newest [ResumeEntry.updatedAt] /
 * [ContentItem.favoritedAt] / [FavoriteChannel.addedAt] / [EpgReminder.addedAt] /
 * [RecentChannel.lastWatchedAt] wins), unless a tombstone for that key is at least as new (then
 * the delete wins). Tombstones merge by max time.
 *
 * Sync is only attempted when the portal binding offers sync with an `https` sync base.
 */
class SyncClient(
    http: OkHttpClient,
    private val json: Json,
    private val portal: PortalStore,
    private val resume: ResumeStore,
    private val favorites: FavoritesStore,
    private val reminders: EpgReminderManager,
    private val recentChannels: RecentChannelsStore,
    private val accounts: AccountsStore,
    private val syncClock: SyncClock,
) {
    // Redirects are never followed.
    private val http = http.newBuilder().followRedirects(false).followSslRedirects(false).build()

    // Serializes sync cycles.
    private val mutex = Mutex()

    /**
     * Runs [block] while no sync cycle is in flight (serialized against [sync] via the same [mutex]).
     */
    suspend fun <T> withNoSyncRunning(block: suspend () -> T): T = mutex.withLock { block() }

    /**
     * A cycle holds the mutex from the binding check to the last store write, so two cycles never
     * interleave. Every early exit returns without a network call or a store change.
     */
    suspend fun sync() {
        mutex.withLock {
            // If reading the binding throws, or there is no binding, that counts as "no binding"
            // and the cycle is skipped.
            val binding = runCatching { portal.currentNow() }.getOrNull() ?: return
            if (!binding.offersSync) return
            val base = binding.effectiveSyncBase
            // The check is a case-sensitive prefix match, so any other scheme, or an upper-case
            // one, skips sync entirely.
            if (!base.startsWith("https://")) return

            try {
                // OkHttp's execute blocks, hence the IO dispatcher. The token, base and ownedKeys
                // are captured once here, and the token is compared again after the response
                // arrives.
                withContext(Dispatchers.IO) { syncLocked(binding.deviceToken, base, binding.ownedAccountKeys.toSet()) }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so that the catch-all below does not swallow a
                // coroutine cancel.
                throw c
            } catch (e: Exception) {
                // Network or parse failure: local data stays as it is.
            }
        }
    }

    /**
     * Runs under the mutex taken in sync. It builds the push, posts it, parses the reply,
     * re-checks the device token and then merges store by store. Any throw ends the cycle, and
     * stores already written keep their new state.
     */
    internal suspend fun syncLocked(deviceToken: String, base: String, ownedKeys: Set<String>) {
        // Image URLs are only pushed for accounts in [ownedKeys].
        fun ownedImage(url: String?, accountKey: String?): String? =
            if (accountKey != null && accountKey in ownedKeys) url else null

        // --- build the push payload ------------------------------------------------------
        val xtAccounts = accounts.currentXtreamAccounts()
        // These tombstone snapshots are read once. They go into the push and, for resume,
        // reminders and recents after filtering, back into the stores' applyPulled calls.
        val resumeTombs = resume.tombstones()
        val titleTombs = favorites.titleTombstones()
        val channelTombs = favorites.channelTombstones()
        val reminderTombs = reminders.reminderTombstones()
        val recentTombs = recentChannels.tombstones()

        // Reminder and recent tombstones are keyed "accountKey|…": keep only signed-in accounts' ones.
        val signedIn = (xtAccounts.map { it.key } + accounts.currentCloudTvAccounts().map { it.key }).toSet()
        // substringBefore returns the whole key when it has no '|', so such a key is kept only if
        // it equals a signed-in account key.
        val reminderTombsSignedIn = reminderTombs.filterKeys { it.substringBefore('|') in signedIn }
        val recentTombsSignedIn = recentTombs.filterKeys { it.substringBefore('|') in signedIn }

        // Wall-clock time, used only to choose which reminders are still upcoming for the push.
        val nowMs = System.currentTimeMillis()
        val emby = accounts.currentEmby()
        // embyKey is null when no Emby user is signed in, and then no Emby image is ever pushed.
        val embyKey = emby?.let { PortalBinding.embyKey(it.userId) }
        val embyOwned = embyKey != null && embyKey in ownedKeys

        // The positional order is: token, resume, title favourites, channel favourites, reminders,
        // recent channels, tombstones.
        val push = SyncPush(
            deviceToken,
            resume.current()
                .map(::sanitize)
                .filter { fitsItemCap(it) }                                  // an over-cap entry is skipped
                .mapNotNull { e ->
                    toWireResumeKey(e.key, xtAccounts)?.let {
                        // The key is rewritten to the account-key form. The image survives only
                        // when the key's Xtream account is in ownedKeys.
                        e.copy(key = it, imageUrl = ownedImage(e.imageUrl, resumeAccountKey(e.key, xtAccounts)))
                    }
                }, // keys that don't belong to an Xtream account are not synced
            favorites.currentTitles()
                .map(::sanitize)
                .filter { fitsItemCap(it) }
                .map { item ->
                    when (item.source) {
                        // Emby titles are stamped with the current Emby key as embyServerId, or
                        // null if none. Their image is kept only when that key is owned.
                        SourceKind.EMBY_MOVIE, SourceKind.EMBY_EPISODE, SourceKind.EMBY_SERIES ->
                            item.copy(imageUrl = if (embyOwned) item.imageUrl else null, embyServerId = embyKey)
                        else -> item.copy(
                            subtitle = if (item.sourceAccountId != null && item.sourceAccountId in ownedKeys) item.subtitle else null,
                            imageUrl = ownedImage(item.imageUrl, item.sourceAccountId),
                        )
                    }
                },
            favorites.currentChannels()
                .filter { fitsItemCap(it) }
                .map(::sanitize)
                .map { it.copy(logo = ownedImage(it.logo, it.accountKey) ?: "") },
            reminders.currentUpcoming(nowMs)
                .map { it.toWire() }
                .filter { fitsItemCap(it) },
            recentChannels.current()
                .filter { fitsItemCap(it) }
                .map(::sanitize)
                .map { it.copy(logo = ownedImage(it.logo, it.accountKey) ?: "") },
            SyncDel(
                // Resume tombstones are translated to the wire-key namespace; untranslatable keys are dropped.
                resumeTombs.mapNotNull { (k, v) ->
                    toWireResumeKey(k, xtAccounts)?.let { it to v }
                }.toMap(),
                titleTombs,
                channelTombs,
                reminderTombsSignedIn,
                recentTombsSignedIn,
            ),
        )

        // The request is a POST to base + "/sync" with no redirect following. A transport error
        // throws and is caught in sync.
        val response = http.newCall(
            Request.Builder()
                .url("$base/sync")
                .post(json.encodeToString(push).toRequestBody("application/json".toMediaType()))
                .build()
        ).execute()
        // Because use is inline, the return exits syncLocked. The response is closed either way,
        // and a non-2xx answer leaves every store untouched.
        val body = response.use { r ->
            if (!r.isSuccessful) return
            // peekBody reads at most 8,000,000 bytes, so a longer body is cut off at that size
            // before parsing.
            r.peekBody(8_000_000L).string()
        }

        // A missing or malformed root or a missing required array aborts the cycle before any
        // store is written.
        val pull = parsePull(body) ?: return

        // The device token changed (sign-out or re-bind) while the request was in flight: write nothing.
        if (runCatching { portal.currentNow()?.deviceToken }.getOrNull() != deviceToken) return

        // --- merge the pulled state back into the local stores ---------------------------
        // Pulled favourites, reminders and recents are kept only for the accounts signed in now.
        val xtAccounts2 = accounts.currentXtreamAccounts()
        // Accounts are read again after the network round trip, because sign-ins may have changed
        // while the request was in flight.
        val xtAccountIds2 = xtAccounts2.map { it.key }.toSet()
        val cloudTvIds2 = accounts.currentCloudTvAccounts().map { it.key }.toSet()
        val signedIn2 = xtAccountIds2 + cloudTvIds2
        val embyKeyNow = accounts.currentEmby()?.let { PortalBinding.embyKey(it.userId) }

        val pullNowMs = System.currentTimeMillis()

        // Pulled timestamps are capped at the synced clock's now plus a small skew.
        val FUTURE_TS_SKEW_MS = 5 * 60_000L
        // serverNow is fed to the clock before maxTs is computed, so the ceiling uses the freshest
        // server time available.
        pull.serverNow?.let { syncClock.onServerTime(it) }
        // Example: if syncClock.now() is 1,000,000, then maxTs is 1,300,000, and a pulled
        // favoritedAt of 2,000,000 is lowered to 1,300,000. A far-future timestamp therefore
        // cannot outrank every later local edit.
        val maxTs = syncClock.now() + FUTURE_TS_SKEW_MS

        // Pulled resume entries are sanitized (blank title, cleaned extension). Their wire keys
        // are mapped back to local keys for current accounts; entries with no match are dropped.
        val pullResume = pull.resume.map(::sanitize).mapNotNull { e ->
            toLocalResumeKey(e.key, xtAccounts2)
                ?.let { e.copy(key = it, updatedAt = minOf(e.updatedAt, maxTs)) }
        }
        // Resume tombstones are translated the same way and clamped. Untranslatable keys are
        // dropped.
        val delResumeLocal = pull.delResume.mapNotNull { (k, v) ->
            toLocalResumeKey(k, xtAccounts2)?.let { it to minOf(v, maxTs) }
        }.toMap()

        // The pipeline runs sanitize, then the id-shape check, then the clamp, then the Emby
        // server check. An Emby title with a null embyServerId passes this filter even when no
        // Emby user is signed in.
        val pullFavTitles = pull.favTitles.map(::sanitize).filter(::validPulledTitle)
            .map { it.copy(favoritedAt = minOf(it.favoritedAt, maxTs)) }
            .filter { item ->
                when (item.source) {
                    SourceKind.EMBY_MOVIE, SourceKind.EMBY_EPISODE, SourceKind.EMBY_SERIES ->
                        item.embyServerId == null || item.embyServerId == embyKeyNow
                    else -> true
                }
            }
        // Channel favourites for accounts not signed in now are discarded before sanitizing and
        // clamping.
        val pullFavChannels = pull.favChannels
            .filter { it.accountKey in signedIn2 }
            .map { sanitize(it).copy(addedAt = minOf(it.addedAt, maxTs)) }
        // Example: with pullNowMs 0, a startMs of 120,001 is kept and a startMs of 120,000 is
        // dropped. This uses the device clock, not syncClock.
        val pullReminders = pull.reminders
            .filter { it.accountKey in signedIn2 }
            // Drop reminders without a stream, starting within 2 minutes, already past, or with an inverted window.
            .filter { it.streamId > 0 && it.startMs - 120_000 > pullNowMs && it.stopMs > it.startMs }
            // No category → nothing to bucket it under.
            .filter { it.categoryId.isNotBlank() }
            .map { it.toEpgReminder().copy(addedAt = minOf(it.addedAt, maxTs)) }
        // Recents need a positive streamId and a non-blank name. Logos are then
        // credential-stripped and timestamps clamped.
        val pullRecents = pull.recentChannels.filter { it.accountKey in signedIn2 }
            .filter { it.streamId > 0 && it.name.isNotBlank() }
            .map { sanitize(it).copy(lastWatchedAt = minOf(it.lastWatchedAt, maxTs)) }
        // Pulled reminder and recent tombstones are clamped but not filtered by account.
        val pullDelSre = pull.delReminders.mapValues { minOf(it.value, maxTs) }
        val pullDelSr = pull.delRecent.mapValues { minOf(it.value, maxTs) }
        // Same ceiling on pulled tombstone timestamps.
        val pullDelFavT = pull.delTitles.mapValues { minOf(it.value, maxTs) }
        val pullDelFavC = pull.delChannels.mapValues { minOf(it.value, maxTs) }

        // Only tombstones whose keys mapped to an Xtream account at push time are handed back,
        // which is the same set that was sent.
        val resumeTombsSafe = resumeTombs.filterKeys { toWireResumeKey(it, xtAccounts) != null }

        // The lambda's local map is merged with the pulled tombstones, so a delete from either
        // side can remove an entry.
        resume.applyPulled(resumeTombsSafe) { live, local ->
            merge(pullResume, live, { it.key }, { it.updatedAt }, mergeTombs(local, delResumeLocal))
        }
        // Title results also pass through filterSignedIn, which drops local and pulled titles of
        // accounts that are no longer signed in. The channel lambda (trailing) applies no such
        // filter, since pulled channels were already filtered.
        favorites.applyPulled(
            titleTombs,
            channelTombs,
            { live, local ->
                filterSignedIn(
                    merge(pullFavTitles, live, ::titleKey, { it.favoritedAt }, mergeTombs(local, pullDelFavT)),
                    xtAccountIds2,
                    cloudTvIds2,
                    embyKeyNow,
                )
            },
        ) { live, local ->
            merge(pullFavChannels, live, ::channelKey, { it.addedAt }, mergeTombs(local, pullDelFavC))
        }
        // Sections absent from the response are not applied.
        if (pull.remindersPresent) {
            // Only the signed-in subset of reminder tombstones that was pushed is passed back.
            reminders.applyPulled(reminderTombsSignedIn) { live, local ->
                merge(pullReminders, live, ::reminderKey, { it.addedAt }, mergeTombs(local, pullDelSre))
            }
        }
        // Without a recentChannels array in the reply, the recents store is left as it is.
        if (!pull.recentPresent) return
        recentChannels.applyPulled(recentTombsSignedIn) { live, local ->
            merge(pullRecents, live, ::recentKey, { it.lastWatchedAt }, mergeTombs(local, pullDelSr))
        }
    }

    /** Newest entry per key by [tsS] (local wins ties); a tombstone ≥ that entry's ts drops it (delete wins). */
    private fun <S> merge(
        pullS: List<S>,
        loc: List<S>,
        kS: (S) -> String,
        tsS: (S) -> Long,
        tomb: Map<String, Long>,
    ): List<S> {
        // Insertion-ordered, so the result keeps the pulled order.
        val m = LinkedHashMap<String, S>()
        // Pulled entries seed the map first, which fixes key order. A duplicate pulled key keeps
        // the last one.
        pullS.forEach { m[kS(it)] = it }
        loc.forEach { s ->
            val k = kS(s)
            val prev = m[k]
            // The comparison is >=, so on equal timestamps the local entry replaces the pulled one
            // but stays at the pulled position.
            if (prev == null || tsS(s) >= tsS(prev)) m[k] = s
        }
        // Example: an entry with ts 10 and a tombstone with ts 10 is removed; a tombstone with ts
        // 9 leaves it. Tombstones for absent keys do nothing.
        tomb.forEach { (k, dT) -> m[k]?.let { s -> if (dT >= tsS(s)) m.remove(k) } }
        return m.values.toList()
    }

    /**
     * Example: "XTREAM_VOD|acc|42". A null account gives an empty middle part, as in
     * "EMBY_MOVIE||abc", built from the source's string form.
     */
    private fun titleKey(item: ContentItem): String = "${item.source}|${item.sourceAccountId ?: ""}|${item.id}"

    /**
     * This has the same shape as recentKey, the "accountKey|…" form that the tombstone prefix
     * filter relies on.
     */
    private fun channelKey(channel: FavoriteChannel): String = "${channel.accountKey}|${channel.streamId}"

    /**
     * Reminders are merged by their syncKey, so a pulled reminder with a freshly minted id still
     * matches the local one.
     */
    private fun reminderKey(reminder: EpgReminder): String = reminder.syncKey

    private fun recentKey(channel: RecentChannel): String = "${channel.accountKey}|${channel.streamId}"

    /**
     * Keeps only title favourites of signed-in accounts: an EMBY_* title only while Emby is signed
     * in and it carries no server id or the signed-in server's key; any other title only when its
     * source account is a signed-in Xtream or Cloud TV account.
     */
    private fun filterSignedIn(
        titles: List<ContentItem>,
        xtKeys: Set<String>,
        ctKeys: Set<String>,
        embyKey: String?,
    ): List<ContentItem> =
        titles.filter { item ->
            when (item.source) {
                SourceKind.EMBY_MOVIE, SourceKind.EMBY_EPISODE, SourceKind.EMBY_SERIES ->
                    embyKey != null && (
                        item.embyServerId == null || item.embyServerId == embyKey)
                else -> item.sourceAccountId != null &&
                    (item.sourceAccountId in xtKeys || item.sourceAccountId in ctKeys)
            }
        }

    /**
     * A pulled title favourite is admitted only if its id has the shape its source needs:
     * Xtream sources a numeric id, Emby items a non-blank id without '/'. Collections are never admitted.
     */
    private fun validPulledTitle(f: ContentItem): Boolean =
        when (f.source) {
            // Ids like "42" pass and "abc" or "4.2" fail. toIntOrNull also rejects values outside
            // Int range.
            SourceKind.XTREAM_LIVE, SourceKind.XTREAM_VOD, SourceKind.XTREAM_SERIES ->
                f.id.toIntOrNull() != null
            SourceKind.EMBY_MOVIE, SourceKind.EMBY_EPISODE, SourceKind.EMBY_SERIES ->
                f.id.isNotBlank() && '/' !in f.id
            // when is used as an expression over the enum, so a new SourceKind value will not
            // compile until it is handled here.
            SourceKind.EMBY_COLLECTION -> false
        }

    /**
     * Falling back to "" keeps the logo field non-null.
     */
    private fun sanitize(c: FavoriteChannel) = c.copy(logo = stripCreds(c.logo) ?: "")

    // -- Credential hardening --
    // Removes an `api_key` query parameter and user info from an image URL.
    private fun stripCreds(url: String?): String? {
        // Null and empty URLs are returned unchanged.
        if (url.isNullOrEmpty()) return url
        // Strings OkHttp cannot parse as an http or https URL are returned unchanged.
        val u = url.toHttpUrlOrNull() ?: return url
        return u.newBuilder().removeAllQueryParameters("api_key").username("").password("").build().toString()
    }

    /** Push-safe copy of a [RecentChannel]: credentials stripped from the logo URL. */
    private fun sanitize(r: RecentChannel) = r.copy(logo = stripCreds(r.logo) ?: "")

    /** Reminder adopted from the portal; its id derives from account, stream and start. */
    private fun SyncReminder.toEpgReminder() = EpgReminder(
        accountKey, streamId, channelName, title, startMs, stopMs,
        categoryId = categoryId,
        addedAt = addedAt,
    )

    /**
     * The local id is not pushed. On the way back, toEpgReminder builds a new reminder, and
     * matching relies on syncKey.
     */
    private fun EpgReminder.toWire() = SyncReminder(
        accountKey, streamId, channelName, title, startMs, stopMs, categoryId, addedAt,
    )

    /**
     * Maps a local resume key `xc:{kind}:{base}:{username}:{numeric id}` to the wire key
     * `xc:{kind}:{accountKey}:{numeric id}`. `null` = don't sync this entry.
     */
    private fun toWireResumeKey(localKey: String, accts: List<XtreamAccount>): String? {
        for (a in accts) {
            for (kind in resumeKinds) {
                val prefix = "xc:$kind:${a.base}:${a.username}:"
                if (localKey.startsWith(prefix)) {
                    val rest = localKey.substring(prefix.length)
                    // When the tail is not an Int, the loop moves on to the next kind and account
                    // instead of failing.
                    if (rest.toIntOrNull() != null) return "xc:$kind:${a.key}:$rest"
                }
            }
        }
        // No account or kind produced a numeric tail, so the entry is not synced.
        return null
    }

    // Resume key kinds that are synced.
    private val resumeKinds = listOf("vod", "ep")

    /** Reconstructs the local resume key from a pulled wire key. `null` = no matching account (drop it). */
    private fun toLocalResumeKey(wireKey: String, accts: List<XtreamAccount>): String? {
        // This is the inverse of toWireResumeKey. Example: "xc:ep:K:7" becomes
        // "xc:ep:{base}:{username}:7" for the account whose key is K.
        for (a in accts) {
            for (kind in resumeKinds) {
                val prefix = "xc:$kind:${a.key}:"
                if (wireKey.startsWith(prefix)) {
                    val rest = wireKey.substring(prefix.length)
                    // A non-numeric tail skips only this kind and account, so a later account
                    // whose key is a longer prefix can still match.
                    if (rest.toIntOrNull() == null) continue
                    return "xc:$kind:${a.base}:${a.username}:$rest"
                }
            }
        }
        return null
    }

    /** The [XtreamAccount.key] a local Xtream resume key belongs to, or `null`. */
    private fun resumeAccountKey(localKey: String, accts: List<XtreamAccount>): String? {
        // This uses the same matching as toWireResumeKey, so both agree on which account a key
        // belongs to.
        for (a in accts) {
            for (kind in resumeKinds) {
                val prefix = "xc:$kind:${a.base}:${a.username}:"
                if (localKey.startsWith(prefix) && localKey.substring(prefix.length).toIntOrNull() != null) return a.key
            }
        }
        return null
    }

    // -- Per-entry size gate --
    // Entries whose JSON exceeds this many bytes are not pushed.
    private val syncEntryCapBytes = 8 * 1024

    /**
     * reified lets encodeToString find T's serializer. The size is counted in UTF-8 bytes, so an
     * entry passes only at 8,192 bytes or fewer.
     */
    private inline fun <reified T> fitsItemCap(value: T): Boolean =
        json.encodeToString(value).toByteArray(Charsets.UTF_8).size <= syncEntryCapBytes

    /** Push-safe title favourite: strip image-URL creds, normalize the container extension. */
    private fun sanitize(item: ContentItem) = item.copy(
        imageUrl = stripCreds(item.imageUrl),
        containerExt = item.containerExt?.let(::cleanExt)?.takeIf { it.isNotBlank() },
    )

    // A 1–5 character alphanumeric extension without leading dots, or "".
    private fun cleanExt(ext: String): String {
        // Example: " .MKV " gives "MKV". Case is kept and only leading dots are removed.
        val e = ext.trim().trimStart('.')
        // "mp4" is kept, but "m-p4" and "abcdef" both give "".
        return if (e.length in 1..5 && e.all { it.isLetterOrDigit() }) e else ""
    }

    /**
     * Resume entry for sync: blank title, a cleaned container extension (falling back to the
     * URL's extension) and an image URL without credentials.
     */
    private fun sanitize(e: ResumeEntry) = e.copy(
        title = "",
        containerExt = cleanExt(e.containerExt).ifBlank { extFromUrl(e.url) },
        imageUrl = stripCreds(e.imageUrl),
    )

    /** Extension of the URL's last path segment. */
    private fun extFromUrl(url: String): String =
        cleanExt(url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', ""))

    // Union of two tombstone maps, keeping the newest time per key.
    private fun mergeTombs(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> {
        // Example: a={k:5} and b={k:7, j:1} give {k:7, j:1}. On a tie the value from a stays,
        // which is the same number.
        val out = HashMap<String, Long>(a)
        for ((k, t) in b) {
            val cur = out[k]
            if (cur == null || t > cur) out[k] = t
        }
        return out
    }

    // -- Defensive pull parsing --
    // The pull must be a JSON object with `resume` / `favTitles` / `favChannels` arrays, otherwise
    // it is discarded. `reminders` / `recentChannels` are optional; their presence is reported
    // separately. Entries that fail to decode are skipped.
    private fun parsePull(body: String): SyncPull? {
        // Invalid JSON, or JSON whose root is not an object, makes the whole pull null.
        val root = runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject ?: return null
        val resumeArr = root["resume"] as? JsonArray ?: return null
        val favTitlesArr = root["favTitles"] as? JsonArray ?: return null
        val favChannelsArr = root["favChannels"] as? JsonArray ?: return null
        // A reminders or recentChannels field that is present but not an array counts as absent.
        // Its store is then skipped, not emptied.
        val reminderArr = root["reminders"] as? JsonArray
        val recentArr = root["recentChannels"] as? JsonArray
        val reminderElems = reminderArr ?: JsonArray(emptyList())
        val recentElems = recentArr ?: JsonArray(emptyList())
        // A missing or non-object del yields empty tombstone maps for every section.
        val dz = root["del"] as? JsonObject
        // A missing or non-numeric serverNow stays null, and the clock is then not updated.
        val serverNow = (root["serverNow"] as? JsonPrimitive)?.longOrNull

        // Caps apply to raw array elements before decoding, so undecodable elements still count
        // toward them. The same caps bound each tombstone map.
        val resumeCap = 500
        val titlesCap = 1000
        val channelsCap = 1000
        val remindersCap = 500
        val recentCap = 1000

        return SyncPull(
            resume = resumeArr.take(resumeCap).mapNotNull { runCatching { json.decodeFromJsonElement<ResumeEntry>(it) }.getOrNull() },
            favTitles = favTitlesArr.take(titlesCap).mapNotNull { runCatching { json.decodeFromJsonElement<ContentItem>(it) }.getOrNull() },
            favChannels = favChannelsArr.take(channelsCap).mapNotNull { runCatching { json.decodeFromJsonElement<FavoriteChannel>(it) }.getOrNull() },
            reminders = reminderElems.take(remindersCap).mapNotNull { runCatching { json.decodeFromJsonElement<SyncReminder>(it) }.getOrNull() },
            recentChannels = recentElems.take(recentCap).mapNotNull { runCatching { json.decodeFromJsonElement<RecentChannel>(it) }.getOrNull() },
            delResume = delMap(dz, "resume", resumeCap),
            delTitles = delMap(dz, "favTitles", titlesCap),
            delChannels = delMap(dz, "favChannels", channelsCap),
            delReminders = delMap(dz, "reminders", remindersCap),
            delRecent = delMap(dz, "recentChannels", recentCap),
            remindersPresent = reminderArr != null,
            recentPresent = recentArr != null,
            serverNow = serverNow,
        )
    }

    // Reads the tombstone map `del[name]`, keeping at most [cap] numeric entries.
    private fun delMap(del: JsonObject?, name: String, cap: Int): Map<String, Long> {
        // A section missing from del, or one that is not an object, gives an empty map.
        val obj = del?.get(name) as? JsonObject ?: return emptyMap()
        val out = HashMap<String, Long>()
        for ((k, v) in obj) {
            // Non-numeric or non-primitive values are skipped and do not count toward the cap.
            val t = (v as? JsonPrimitive)?.longOrNull ?: continue
            out[k] = t
            // The check runs after insertion, so the map stops at exactly cap entries.
            if (out.size >= cap) break
        }
        return out
    }
}
