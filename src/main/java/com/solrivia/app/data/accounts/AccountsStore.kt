package com.solrivia.app.data.accounts

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Top-level delegate, so every access through a Context uses one DataStore for this file name.
 * DataStore requires a single active instance per file.
 */
val Context.accountsDataStore: DataStore<Preferences> by preferencesDataStore("solrivia_accounts")

/**
 * Persists the provider accounts (Xtream registry, Cloud TV registry, Emby account and Connect session),
 * the provider base URL and the device id in a preferences DataStore. Values are stored in plain text.
 *
 * Also serves as the multi-account Provider Account Registry: an ordered list of saved XtreamAccounts,
 * CRUD by key.
 */
class AccountsStore(private val context: Context, internal val json: Json) {

    private val keyXtreamLegacy = stringPreferencesKey("xtream")          // single account (migration source)
    private val keyXtreamList = stringPreferencesKey("xtream_accounts")   // JSON list (the registry)
    private val keyCloudTvList = stringPreferencesKey("cloudtv_accounts") // JSON list (Cloud TV registry)
    internal val keyEmby = stringPreferencesKey("emby")
    internal val keyConnectSession = stringPreferencesKey("connect_session")
    private val keyDeviceId = stringPreferencesKey("device_id")
    internal val keyProviderBase = stringPreferencesKey("provider_base")
    internal val keyRevision = intPreferencesKey("accounts_revision")   // bumped when an account identity changes

    /** All saved Xtream accounts, including a legacy single account if no list is stored yet. */
    val xtreamAccounts: Flow<List<XtreamAccount>> = context.accountsDataStore.data.map { prefs ->
        decodeXtreamList(prefs)
    }

    // Undecodable JSON reads as null, the same as no saved account.
    val emby: Flow<EmbyAccount?> = context.accountsDataStore.data.map { prefs ->
        prefs[keyEmby]?.let { runCatching { json.decodeFromString(EmbyAccount.serializer(), it) }.getOrNull() }
    }

    /**
     * Counter bumped whenever the identity of the saved Xtream, Cloud TV or Emby accounts changes,
     * and on every [reloadEmby]. Collectors use it to notice account changes.
     */
    val revision: Flow<Int> = context.accountsDataStore.data.map { prefs -> prefs[keyRevision] ?: 0 }

    /** Current revision, read straight from the store. */
    suspend fun currentRevision(): Int = context.accountsDataStore.data.first()[keyRevision] ?: 0

    /** Increments [prefs]' revision in place. Does not commit by itself: the new value becomes
     *  visible once the surrounding edit commits. */
    internal fun bumpRevision(prefs: MutablePreferences) {
        // A missing counter counts as 0, so the first bump stores 1.
        prefs[keyRevision] = (prefs[keyRevision] ?: 0) + 1
    }

    /** Identity signature of the Xtream registry (base/username/password, sorted); a change between
     *  the before and after signatures bumps the revision. */
    private fun xtIdentity(list: List<XtreamAccount>): String =
        list.sortedBy { it.key }.joinToString("|") { "${it.base}:${it.username}:${it.password}" }

    /** Identity signature of the saved Emby session — same role as [xtIdentity]. */
    internal fun embyIdentity(prefs: Preferences): String =
        decodeEmby(prefs)?.let { "${it.serverUrl}:${it.userId}:${it.accessToken}" } ?: ""

    suspend fun currentXtreamAccounts(): List<XtreamAccount> = xtreamAccounts.first()
    suspend fun findXtream(key: String): XtreamAccount? = currentXtreamAccounts().firstOrNull { it.key == key }

    suspend fun currentEmby(): EmbyAccount? = emby.first()

    /** Inserts/replaces an Xtream account (replaces by key). Adding a different provider -> multiple profiles. */
    suspend fun upsertXtream(account: XtreamAccount) {
        context.accountsDataStore.edit { prefs ->
            val before = xtIdentity(decodeXtreamList(prefs))
            // Replacing by key appends the account at the end, so an update moves it to the last
            // position. The sorted identity ignores that reordering.
            val updated = decodeXtreamList(prefs).filterNot { it.key == account.key } + account
            prefs[keyXtreamList] = json.encodeToString(ListSerializer(XtreamAccount.serializer()), updated)
            // Once the list is written it always takes precedence over the legacy key. Dropping
            // the legacy key means a later unreadable list yields empty rather than bringing back
            // the old single account.
            prefs.remove(keyXtreamLegacy) // migrated into the list
            if (xtIdentity(updated) != before) bumpRevision(prefs) // prevent falsely bumping a no-op save
        }
    }

    suspend fun removeXtream(key: String) {
        context.accountsDataStore.edit { prefs ->
            val before = xtIdentity(decodeXtreamList(prefs))
            val updated = decodeXtreamList(prefs).filterNot { it.key == key }
            prefs[keyXtreamList] = json.encodeToString(ListSerializer(XtreamAccount.serializer()), updated)
            prefs.remove(keyXtreamLegacy)
            if (xtIdentity(updated) != before) bumpRevision(prefs)
        }
    }

    /** Cloud TV guest accounts — an independent registry, separate from Xtream and Emby. */
    val cloudTvAccounts: Flow<List<CloudTvAccount>> = context.accountsDataStore.data.map { prefs ->
        decodeCloudTvList(prefs)
    }

    internal fun decodeCloudTvList(prefs: Preferences): List<CloudTvAccount> =
        prefs[keyCloudTvList]?.let {
            // Malformed JSON is treated like an absent list. The next upsert then writes a list
            // holding only the new account.
            runCatching { json.decodeFromString(ListSerializer(CloudTvAccount.serializer()), it) }.getOrNull()
        } ?: emptyList()

    // Profile fields are not part of this signature. Choosing or carrying a profile never bumps
    // the revision on its own.
    private fun ctIdentity(list: List<CloudTvAccount>): String =
        list.sortedBy { it.key }.joinToString("|") { "${it.serviceId}:${it.productId}:${it.userId}:${it.password}" }

    suspend fun currentCloudTvAccounts(): List<CloudTvAccount> = cloudTvAccounts.first()
    suspend fun findCloudTv(key: String): CloudTvAccount? =
        currentCloudTvAccounts().firstOrNull { it.key == key }

    /** Inserts/replaces a Cloud TV account (replaces by key). Returns the previous saved
     *  record for this key, if any. [preserveProfile] carries the prior record's profile across
     *  an equivalent re-login (same key, same userId, same password) when the new account has no
     *  profile of its own. A genuinely new identity (different user/password under the same key)
     *  is never carried, and an explicit caller-supplied profile always wins. */
    suspend fun upsertCloudTv(
        account: CloudTvAccount,
        preserveProfile: Boolean = false,
    ): CloudTvAccount? {
        var previous: CloudTvAccount? = null
        context.accountsDataStore.edit { prefs ->
            val before = ctIdentity(decodeCloudTvList(prefs))
            val existing = decodeCloudTvList(prefs).firstOrNull { it.key == account.key }
            // Captured inside the edit, so the returned record is exactly the one this edit
            // replaced, or null if the key was new.
            previous = existing
            // Every condition must hold to carry the profile. An explicit profile on the new
            // account, a missing prior profile, or a changed userId or password each leave the
            // account as given.
            val carry = preserveProfile
                && account.profileId.isBlank()
                && existing != null
                && existing.profileId.isNotBlank()
                && existing.userId == account.userId
                && existing.password == account.password
            val effective = if (carry) {
                account.copy(
                    profileId = existing!!.profileId,
                    profileName = existing.profileName,
                )
            } else {
                account
            }
            val updated = decodeCloudTvList(prefs).filterNot { it.key == account.key } + effective
            prefs[keyCloudTvList] = json.encodeToString(ListSerializer(CloudTvAccount.serializer()), updated)
            if (ctIdentity(updated) != before) bumpRevision(prefs)
        }
        return previous
    }

    /** Sets the chosen box profile on an existing account — only when the stored record is still the
     *  one this flow was selecting for (matching userId/password when given). A re-login or
     *  credential change since makes this a no-op: the fresh credentials must not inherit a profile
     *  the user chose for the old ones. */
    suspend fun setCloudTvProfile(
        key: String, profileId: String, profileName: String,
        expectUserId: String? = null, expectPassword: String? = null,
    ) {
        context.accountsDataStore.edit { prefs ->
            val current = decodeCloudTvList(prefs).firstOrNull { it.key == key } ?: return@edit
            // A null expectation skips that check; only the given values are compared.
            if (expectUserId != null && current.userId != expectUserId) return@edit
            if (expectPassword != null && current.password != expectPassword) return@edit
            // Identical profile values return early, so the stored JSON is not rewritten.
            if (current.profileId == profileId && current.profileName == profileName) return@edit
            val updated = decodeCloudTvList(prefs).map {
                if (it.key == key) it.copy(profileId = profileId, profileName = profileName) else it
            }
            prefs[keyCloudTvList] = json.encodeToString(ListSerializer(CloudTvAccount.serializer()), updated)
        }
    }

    suspend fun removeCloudTv(key: String) {
        context.accountsDataStore.edit { prefs ->
            val before = ctIdentity(decodeCloudTvList(prefs))
            val updated = decodeCloudTvList(prefs).filterNot { it.key == key }
            prefs[keyCloudTvList] = json.encodeToString(ListSerializer(CloudTvAccount.serializer()), updated)
            if (ctIdentity(updated) != before) bumpRevision(prefs)
        }
    }

    /** Null clears the server (disconnect). The Connect session is stored too, or cleared when null. */
    suspend fun saveEmby(account: EmbyAccount?, session: ConnectSession? = null) {
        context.accountsDataStore.edit { prefs ->
            val before = embyIdentity(prefs)
            if (account == null) prefs.remove(keyEmby) else prefs[keyEmby] = json.encodeToString(EmbyAccount.serializer(), account)
            if (session == null) prefs.remove(keyConnectSession) else prefs[keyConnectSession] = json.encodeToString(ConnectSession.serializer(), session)
            // Only the Emby account feeds the signature. A change to the Connect session alone
            // does not bump the revision. The signature is computed from prefs, which already
            // holds this edit's writes.
            if (embyIdentity(prefs) != before) bumpRevision(prefs)
        }
    }

    /** Atomic compare-and-replace of the saved Emby account within a single DataStore edit.
     *  Returns false (no-op) if the saved account no longer matches [expected] by
     *  userId/serverUrl — e.g. the account was disconnected or replaced by a different one. */
    suspend fun replaceEmbyIfCurrent(expected: EmbyAccount?, updated: EmbyAccount): Boolean {
        var committed = false
        context.accountsDataStore.edit { prefs ->
            val current = prefs[keyEmby]
                ?.let { runCatching { json.decodeFromString(EmbyAccount.serializer(), it) }.getOrNull() }
            // A null expected never matches, so the call is a no-op and returns false.
            val stillCurrent = expected != null
                && current != null
                && current.userId == expected.userId
                && current.serverUrl == expected.serverUrl
            if (!stillCurrent) return@edit
            prefs[keyEmby] = json.encodeToString(EmbyAccount.serializer(), updated)
            // Unlike the registry writes, this bumps even if updated equals the stored account.
            bumpRevision(prefs)
            committed = true
        }
        return committed
    }

    /**
     * Bumps the revision without changing any account, so revision collectors reload the Emby state.
     */
    suspend fun reloadEmby() {
        // The edit always writes, so collectors of revision see a new value even when no account
        // changed.
        context.accountsDataStore.edit { prefs ->
            bumpRevision(prefs)
        }
    }

    /**
     * Durably blocks re-signing into [expected] until [untilMs]. The timestamp is stored on the
     * account itself in [EmbyAccount.reSignInBlockedUntilMs]. Returns false (no-op) if the saved
     * account no longer matches [expected] by userId/serverUrl.
     */
    suspend fun setEmbyReSignInBlock(expected: EmbyAccount?, untilMs: Long): Boolean {
        var committed = false
        context.accountsDataStore.edit { prefs ->
            val current = prefs[keyEmby]
                ?.let { runCatching { json.decodeFromString(EmbyAccount.serializer(), it) }.getOrNull() }
            val stillCurrent = expected != null
                && current != null
                && current.userId == expected.userId
                && current.serverUrl == expected.serverUrl
            if (!stillCurrent) return@edit
            // current is non-null here because stillCurrent required it.
            prefs[keyEmby] = json.encodeToString(
                EmbyAccount.serializer(),
                current!!.copy(reSignInBlockedUntilMs = untilMs),
            )
            bumpRevision(prefs)
            committed = true
        }
        return committed
    }

    val connectSession: Flow<ConnectSession?> = context.accountsDataStore.data.map { prefs ->
        prefs[keyConnectSession]?.let {
            runCatching { json.decodeFromString(ConnectSession.serializer(), it) }.getOrNull()
        }
    }

    suspend fun currentConnectSession(): ConnectSession? = connectSession.first()

    /** Persists a refreshed Connect session without touching the saved Emby account. */
    suspend fun saveConnectSession(session: ConnectSession) {
        // No revision bump: revision collectors do not see a session-only refresh.
        context.accountsDataStore.edit { prefs ->
            prefs[keyConnectSession] = json.encodeToString(ConnectSession.serializer(), session)
        }
    }

    suspend fun saveProviderBase(url: String) {
        context.accountsDataStore.edit { it[keyProviderBase] = url }
    }

    suspend fun providerBase(): String? = context.accountsDataStore.data.first()[keyProviderBase]

    suspend fun deviceId(): String {
        var id = ""
        context.accountsDataStore.edit { prefs ->
            val current = prefs[keyDeviceId] ?: UUID.randomUUID().toString().also { prefs[keyDeviceId] = it }
            id = current
        }
        return id
    }

    /** Reads the saved-accounts list, falling back to a legacy single `xtream` account when no
     *  readable list is stored. */
    internal fun decodeXtreamList(prefs: Preferences): List<XtreamAccount> {
        prefs[keyXtreamList]?.let {
            // The return inside runCatching leaves decodeXtreamList directly. A list that fails to
            // decode is not rethrown, so reading falls through to the legacy single account, or to
            // an empty list.
            runCatching { return json.decodeFromString(ListSerializer(XtreamAccount.serializer()), it) }
        }
        prefs[keyXtreamLegacy]?.let {
            runCatching { return listOf(json.decodeFromString(XtreamAccount.serializer(), it)) }
        }
        return emptyList()
    }

    internal fun decodeEmby(prefs: Preferences): EmbyAccount? =
        prefs[keyEmby]?.let {
            runCatching { json.decodeFromString(EmbyAccount.serializer(), it) }.getOrNull()
        }
}
