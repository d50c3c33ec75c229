package com.solrivia.app.data.cloudtv

import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.favorites.FavoritesStore
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps CloudTV channel favorites in sync with the favorites list of the
 * account's bound profile.
 *
 * Each round is a three-way merge against the last synced base
 * ([FavoritesStore.cloudTvSyncBase]), so a removal on either side wins:
 *  - no base: union of local and server;
 *  - otherwise: entries both sides kept, plus entries added on either side.
 *
 * Work for one account is serialised by a per-account mutex.
 */
class CloudTvFavoritesSync(
    private val accounts: AccountsStore,
    private val favorites: FavoritesStore,
    internal val scope: CoroutineScope,
    private val profilesFor: (CloudTvAccount) -> CloudTvProfiles,
    // Returns the account's catalogue lookup, or null when none is available.
    private val channelLookup: suspend (String) -> ChannelLookup?,
) {
    /** Reads a channel's catalogue row. */
    interface ChannelLookup { suspend fun row(channelId: Int): CtChannel? }

    private val locks = ConcurrentHashMap<String, Mutex>()
    private val pendingWait = ConcurrentHashMap<String, Job>()

    /**
     * The ConcurrentMap getOrPut uses putIfAbsent, so concurrent callers for one key share a
     * single Mutex. Entries are never removed.
     */
    private fun lockFor(key: String): Mutex = locks.getOrPut(key) { Mutex() }
    private fun hasCreds(acc: CloudTvAccount) = acc.userId.isNotBlank() && acc.password.isNotBlank()

    /** Outcome of [ensureProfile]. */
    sealed interface ProfileCheck {
        data object Ready : ProfileCheck
        data class NeedsPick(val profiles: List<CtProfile>) : ProfileCheck
        data object Unavailable : ProfileCheck
    }

    /**
     * Ensures the account has a bound profile. An already bound account gets an
     * immediate sync scheduled; a single unlocked profile is chosen
     * automatically; a locked or multi-profile list returns NeedsPick so the
     * caller can have the user choose.
     */
    suspend fun ensureProfile(accountKey: String): ProfileCheck {
        val acc = accounts.findCloudTv(accountKey) ?: return ProfileCheck.Unavailable
        if (!hasCreds(acc)) return ProfileCheck.Unavailable
        // The sync is only scheduled, so Ready is returned before it has run.
        if (acc.profileId.isNotBlank()) { scheduleSync(accountKey, 0L); return ProfileCheck.Ready }
        val profiles = try {
            profilesFor(acc).profiles()
        } catch (c: CancellationException) { throw c } catch (e: Exception) { return ProfileCheck.Unavailable }
        val only = profiles.singleOrNull()
        return when {
            profiles.isEmpty() -> ProfileCheck.Unavailable
            // A lone locked profile still goes to NeedsPick.
            only != null && !only.locked -> if (choose(accountKey, only)) ProfileCheck.Ready else ProfileCheck.Unavailable
            else -> ProfileCheck.NeedsPick(profiles)
        }
    }

    /** Lists the account's profiles. */
    suspend fun profiles(accountKey: String): List<CtProfile> {
        // Unlike the other entry points, this method throws on a missing account or credentials.
        val acc = checkNotNull(accounts.findCloudTv(accountKey)) { "account not found" }
        require(hasCreds(acc)) { "CloudTV profiles need account credentials" }
        return profilesFor(acc).profiles()
    }

    /**
     * Binds a chosen profile under the account lock. When switching away from
     * another bound profile, the current one is synced first, and the chosen
     * profile's remote list replaces the local favorites once the binding is
     * persisted. Returns false on any failure.
     */
    suspend fun choose(accountKey: String, profile: CtProfile): Boolean {
        // The pending debounced sync is cancelled before taking the lock, so it does not run a
        // round against the binding being changed.
        pendingWait[accountKey]?.cancel()
        val lock = lockFor(accountKey)
        return try {
            lock.withLock {
            val acc = accounts.findCloudTv(accountKey) ?: return@withLock false
            if (!hasCreds(acc)) return@withLock false
            val nothingToConverge = acc.profileId.isBlank() || acc.profileId == profile.id
            if (nothingToConverge) {
                // First bind: clear the merge base, then bind and run a round.
                if (acc.profileId.isBlank()) favorites.clearCloudTvSyncBase(accountKey)
                // The && short-circuits, so no round runs when the binding could not be confirmed.
                return@withLock persist(acc, profile) && round(accountKey)
            }
            // Switching: sync the current profile, then load the chosen profile's list and rebind.
            if (!round(accountKey)) return@withLock false
            val profiles = profilesFor(acc)
            val doc = profiles.docOrSeed()
            val remote = profiles.favoritesIn(doc, profile.id) ?: return@withLock false
            val rows = toLocalRows(accountKey, acc, profiles, remote)
            // The binding is persisted before the local list is replaced, so a failed rebind
            // leaves the local favorites of the old profile in place.
            if (!persist(acc, profile)) return@withLock false
            favorites.replaceCloudTvChannels(accountKey, rows)
            true
            }
        } catch (c: CancellationException) { throw c } catch (e: Exception) { false }
    }

    /** Cancels any pending sync and removes the account's favorites. */
    suspend fun forgetAccountState(accountKey: String) {
        pendingWait[accountKey]?.cancel()
        // Taking the lock keeps the removal from interleaving with a running round.
        lockFor(accountKey).withLock { favorites.removeForAccount(accountKey) }
    }

    /** Binds [profile] to [acc], then checks that the live binding has that
     *  profile id and the same credentials as the snapshot. */
    private suspend fun persist(acc: CloudTvAccount, profile: CtProfile): Boolean {
        // The account is written only when the id or name differs from the snapshot.
        if (acc.profileId != profile.id || acc.profileName != profile.name) {
            accounts.setCloudTvProfile(acc.key, profile.id, profile.name, acc.userId, acc.password)
        }
        // The account is re-read after the write. A concurrent credential change or rebind makes
        // this return false even if the write happened.
        val bound = accounts.findCloudTv(acc.key) ?: return false
        return bound.profileId == profile.id &&
            bound.userId == acc.userId && bound.password == acc.password
    }

    /** Clears the account's merge base under its lock. */
    suspend fun forgetMergeBase(accountKey: String) {
        lockFor(accountKey).withLock { favorites.clearCloudTvSyncBase(accountKey) }
    }

    /** Debounced sync after a favorites mutation; coalesces rapid taps. */
    fun scheduleSync(accountKey: String, delayMs: Long = 2000) {
        pendingWait[accountKey]?.cancel()
        val job = scope.launch { delay(delayMs); sync(accountKey) }
        pendingWait[accountKey] = job
        // The two-argument remove only clears the map if it still holds this job, so a newer job
        // scheduled meanwhile stays tracked.
        job.invokeOnCompletion { pendingWait.remove(accountKey, job) }
    }

    /** Runs an immediate sync for every account with a bound profile and
     *  credentials. */
    suspend fun syncAll() {
        // Accounts are synced one after another, each under its own lock.
        accounts.currentCloudTvAccounts()
            .filter { it.profileId.isNotBlank() && hasCreds(it) }
            .forEach { sync(it.key) }
    }

    /** One sync pass under the account lock. No-op without a bound profile or
     *  credentials. */
    suspend fun sync(accountKey: String) {
        val lock = lockFor(accountKey)
        // Exceptions are swallowed and a false round is ignored. Callers get no failure signal.
        try { lock.withLock { round(accountKey) } }
        catch (c: CancellationException) { throw c } catch (e: Exception) { /* best-effort */ }
    }

    /** One sync round for the bound profile: three-way merges local and remote
     *  favorites against the stored base, writes the merge to the server when it
     *  differs, then reconciles the local rows with the written list. Returns
     *  false when the remote document or list can't be read or written. */
    private suspend fun round(accountKey: String): Boolean {
        // Identity/capability skip — a genuine no-op, not a failure.
        val bound = accounts.findCloudTv(accountKey) ?: return true
        if (!hasCreds(bound) || bound.profileId.isBlank()) return true
        val profiles = profilesFor(bound)
        // An empty document is treated as a failed read, not an empty remote list.
        val doc = profiles.docOrSeed()
        // Returning false here leaves the local rows and merge base untouched.
        if (doc.isEmpty()) return false
        var remote = profiles.favoritesIn(doc, bound.profileId)
        // A null list means the bound profile has none. An empty list is a valid remote state and
        // merges normally.
        if (remote == null) {
            // The bound profile has no list: unbind it, clear the account's
            // favorites and reset the merge base.
            accounts.setCloudTvProfile(bound.key, "", "", bound.userId, bound.password)
            favorites.replaceCloudTvChannels(accountKey, emptyList())
            favorites.clearCloudTvSyncBase(accountKey)
            return true
        }
        val remoteIds = idsOf(profiles, remote)

        val localChannels = favorites.currentChannels().filter { it.accountKey == accountKey }
        val localIds = localChannels.map { it.streamId }.toSet()
        val base = favorites.cloudTvSyncBase(accountKey)
        // Three-way merge against the base: a removal on either side wins;
        // without a base, union both sides.
        val merged: Set<Int> = if (base == null) localIds + remoteIds
        else {
            // Worked example: base {1,2,3}, local {1,2,4}, remote {1,3,5}. Local removed {3} and
            // remote removed {2}, so only 1 survives from the base; adding local-only 4 and
            // remote-only 5 gives {1,4,5}.
            val localRemoved = base - localIds
            val remoteRemoved = base - remoteIds
            ((base - localRemoved - remoteRemoved) + (localIds - base)) + (remoteIds - base)
        }
        // Push the merge when it differs from the remote list. Entries for added
        // ids come from the catalogue row, else from the local row's metadata.
        if (merged != remoteIds) {
            val droppedIds = remoteIds - merged
            val addedIds = merged - remoteIds
            val localById = localChannels.associateBy { it.streamId }
            val lookup = channelLookup(accountKey)
            // Added entries are appended in local channel-number order. Ids with no local row sort
            // as number 0, ahead of the rest.
            val built = addedIds.sortedBy { localById[it]?.num ?: 0 }
                .associateWith { id -> catalogRow(lookup, id)?.let { profiles.entryFor(it) } ?: localById[id].let { profiles.entryFor(id, it?.name ?: "", it?.num ?: 0, it?.logo ?: "") } }
            // The edit is applied to the server's current list rather than the earlier read, so
            // entries changed on the server between read and write are kept. Only dropped ids are
            // removed, and only ids not already present are appended.
            remote = profiles.writeTelevisionFavorites(bound.profileId) { cur ->
                val curIds = idsOf(profiles, cur)
                // Entries without a channel id are always kept, because they cannot match a
                // dropped id.
                cur.filter { val id = profiles.channelIdOf(it); id == null || id !in droppedIds } +
                    (built.keys - curIds).mapNotNull { built[it] }
            } ?: return false
        }
        // Reconcile local rows with the remote list as written.
        val postIds = idsOf(profiles, remote)
        val addFromRemote = postIds - localIds
        val toDrop = localIds - postIds
        val byId = HashMap<Int, kotlinx.serialization.json.JsonObject>()
        // When an id appears more than once, the first entry wins. toLocalRows uses the same rule.
        remote.forEach { e -> profiles.channelIdOf(e)?.let { byId.putIfAbsent(it, e) } }
        // Skips the catalogue lookup when there is nothing to add locally.
        val converges = if (addFromRemote.isEmpty()) emptyList() else toLocalRows(accountKey, bound, profiles, addFromRemote.mapNotNull { byId[it] })
        favorites.reconcileCloudTvChannels(accountKey, converges, toDrop, postIds)
        return true
    }

    private fun idsOf(p: CloudTvProfiles, entries: List<kotlinx.serialization.json.JsonObject>) =
        entries.mapNotNull { p.channelIdOf(it) }.toSet()

    /** Catalogue row for [id], or null when there is no lookup or the read fails. */
    private suspend fun catalogRow(lookup: ChannelLookup?, id: Int): CtChannel? {
        if (lookup == null) return null
        return try { lookup.row(id) } catch (c: CancellationException) { throw c } catch (e: Exception) { null }
    }

    /** Prefer the account's current catalogue row; fall back to the remote entry's
     *  summary. */
    private suspend fun toLocalRows(
        accountKey: String,
        acc: CloudTvAccount,
        profiles: CloudTvProfiles,
        entries: List<kotlinx.serialization.json.JsonObject>,
    ): List<FavoriteChannel> {
        // Entries without an id are skipped, and duplicate ids keep their first position.
        val ids = entries.mapNotNull { profiles.channelIdOf(it) }.distinct()
        if (ids.isEmpty()) return emptyList()
        val remoteById = HashMap<Int, kotlinx.serialization.json.JsonObject>().apply {
            entries.forEach { e -> profiles.channelIdOf(e)?.let { putIfAbsent(it, e) } }
        }
        val liveLookup = channelLookup(accountKey)
        val cfg = CloudTvConfig(acc.cdnBase, acc.ims, acc.cms, acc.crm, acc.productId, acc.akamaiKey)
        // An id with neither a catalogue row nor a remote summary produces no local row.
        return ids.mapNotNull { id ->
            catalogRow(liveLookup, id)?.let { ch ->
                FavoriteChannel(
                    accountKey = accountKey, streamId = id,
                    name = ch.name, logo = cfg.logoUrl(ch.icon),
                    num = ch.channelNumber, tvArchive = if (ch.hasCatchup) 1 else 0,
                )
            } ?: remoteById[id]?.let { profiles.summarize(it) }?.let { s ->
                FavoriteChannel(
                    accountKey = accountKey, streamId = id,
                    name = s.name.ifBlank { "Channel $id" }, logo = s.logoUrl,
                    num = s.number, tvArchive = if (s.hasCatchup) 1 else 0,
                )
            }
        }
    }
}
