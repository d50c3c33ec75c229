package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.EmbyAccount

class EmbyClient(
    private val accounts: AccountsStore,
    private val application: String,
    internal val defaultFields: String,
) {
    // ---- Emby Connect (PIN device code) --------------------------------------

    /** Start Emby Connect PIN sign-in for this device; fails if no PIN comes back. */
    suspend fun connectCreatePin(): ConnectPin {
        val deviceId = accounts.deviceId()
        val p = connect().createPin(application, deviceId)
        // A blank PIN throws IllegalStateException instead of being returned.
        check(p.pin.isNotBlank()) { "Emby Connect returned no PIN" }
        return p
    }

    /** Poll the status of [pin]. */
    suspend fun connectPinStatus(pin: ConnectPin): ConnectPin =
        connect().pinStatus(application, pin.deviceId, pin.pin)

    /** Exchange the PIN for an Emby Connect access token + user. */
    suspend fun connectPinAuthenticate(pin: ConnectPin): ConnectAuth {
        // Uses the device id stored in the PIN, so it matches the one the PIN was created with.
        val a = connect().pinAuthenticate(application, pin.deviceId, pin.pin)
        // Both token and user id must be non-blank; otherwise this throws IllegalStateException.
        check(a.accessToken.isNotBlank() && a.userId.isNotBlank()) { "PIN authentication failed" }
        return ConnectAuth(a.accessToken, ConnectUser(a.userId))
    }

    // ---- browse query helpers + core calls -------------------------------------

    /** Append sort + rich filters (Unwatched/Years/rating/favorites/genre) to a query map. */
    private fun applyBrowse(map: MutableMap<String, String>, filter: EmbyBrowseFilter, genreId: String?) {
        map["SortBy"] = filter.sortBy
        map["SortOrder"] = if (filter.sortDescending) "Descending" else "Ascending"
        // Years are comma-joined, e.g. [2019, 2020] gives "2019,2020"; the key is omitted when the
        // list is empty.
        if (filter.years.isNotEmpty()) map["Years"] = filter.years.joinToString(",")
        filter.minCommunityRating?.let { map["MinCommunityRating"] = it.toString() }
        // Watched states are mutually exclusive, but favorites combine with any of them, e.g.
        // UNWATCHED plus favoritesOnly gives "IsUnplayed,IsFavorite".
        val fl = buildList {
            when (filter.watched) {
                WatchedFilter.UNWATCHED -> add("IsUnplayed")
                WatchedFilter.IN_PROGRESS -> add("IsResumable")
                WatchedFilter.WATCHED -> add("IsPlayed")
                WatchedFilter.ALL -> Unit
            }
            if (filter.favoritesOnly) add("IsFavorite")
        }
        // With ALL and no favorites, Filters is left out entirely rather than sent empty.
        if (fl.isNotEmpty()) map["Filters"] = fl.joinToString(",")
        (genreId ?: filter.genreId)?.let { map["GenreIds"] = it }
    }

    suspend fun views(): List<EmbyItem> {
        val acc = requireAccount()
        return guarded(acc) { api(acc.serverUrl).views(acc.accessToken, acc.userId).items }
    }

    /** Checks the account's token against its server (with a pinned certificate if one is stored). */
    suspend fun verifyToken(account: EmbyAccount): EmbyAccount {
        val trust = EmbyTls.trustFor(account)
        // The pinned client is used only when a certificate is stored for this account; otherwise
        // the plain client is used.
        val api = if (trust == null) api(account.serverUrl) else pinnedApi(account.serverUrl, trust)
        // The result is discarded; if this call throws, accepted() is never reached, so only a
        // token the server answered for is recorded.
        api.views(account.accessToken, account.userId)
        accepted(account.accessToken)
        return account
    }

    /** The library's available Genres. */
    suspend fun genres(parentId: String, includeItemTypes: String): List<EmbyItem> {
        val acc = requireAccount()
        return guarded(acc) {
            api(acc.serverUrl).genres(
                acc.accessToken,
                mapOf(
                    "UserId" to acc.userId,
                    "ParentId" to parentId,
                    "IncludeItemTypes" to includeItemTypes,
                    "Recursive" to "true",
                    "SortBy" to "SortName",
                ),
            ).items
        }
    }

    /** A page of items under [parentId], searched recursively. */
    suspend fun itemsIn(
        parentId: String,
        includeItemTypes: String,
        startIndex: Int,
        limit: Int,
        genreId: String? = null,
        filter: EmbyBrowseFilter = EmbyBrowseFilter(),
    ): EmbyItemsPage {
        val acc = requireAccount()
        val params = buildMap<String, String> {
            put("ParentId", parentId)
            put("IncludeItemTypes", includeItemTypes)
            put("Recursive", "true")
            put("StartIndex", startIndex.toString())
            put("Limit", limit.toString())
            put("Fields", defaultFields)
            put("ImageTypeLimit", "1")
            // Runs after the base parameters, so a genreId argument takes precedence over
            // filter.genreId for GenreIds.
            applyBrowse(this, filter, genreId)
        }
        return guarded(acc) { api(acc.serverUrl).itemsIn(acc.accessToken, acc.userId, params) }
    }

    /** Latest movies across the server (newest first). */
    suspend fun latestMovies(limit: Int = 24): List<EmbyItem> = latest("Movie", limit)

    /** Latest series across the server (newest first). */
    suspend fun latestSeries(limit: Int = 24): List<EmbyItem> = latest("Series", limit)

    /**
     * No ParentId is sent, so this spans the whole server, newest DateCreated first.
     */
    private suspend fun latest(type: String, limit: Int): List<EmbyItem> {
        val acc = requireAccount()
        return guarded(acc) {
            api(acc.serverUrl).items(
                acc.accessToken,
                mapOf(
                    "IncludeItemTypes" to type,
                    "Recursive" to "true",
                    "SortBy" to "DateCreated",
                    "SortOrder" to "Descending",
                    "Limit" to limit.toString(),
                    "Fields" to defaultFields,
                    "ImageTypeLimit" to "1",
                ),
            ).items
        }
    }
}
