/*
 * Fetches genres from the account's server using only the token and params, with no user id, and
 * returns the item list.
 */
package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

internal suspend fun loadGenres(client: EmbyClient, account: EmbyAccount, params: Map<String, String>): List<EmbyItem> =
    client.api(account.serverUrl).genres(account.accessToken, params).items
