/*
 * Fetches a single item by id for the account's user from the account's server.
 */
package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

suspend fun EmbyClient.item(acc: EmbyAccount, itemId: String): EmbyItem =
    api(acc.serverUrl).item(acc.accessToken, acc.userId, itemId)
