/*
 * Fetches one items page for the account's user from its server, passing params through unchanged
 * and returning the whole page.
 */
package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

internal suspend fun loadCollections(client: EmbyClient, account: EmbyAccount, params: Map<String, String>): EmbyItemsPage =
    client.api(account.serverUrl).items(account.accessToken, account.userId, params)
