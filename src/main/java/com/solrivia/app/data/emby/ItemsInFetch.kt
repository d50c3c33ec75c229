/*
 * Returns the full page of the account user's items that match the given query parameters.
 */
package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

suspend fun EmbyClient.itemsIn(acc: EmbyAccount, params: Map<String, String>): EmbyItemsPage =
    api(acc.serverUrl).items(acc.accessToken, acc.userId, params)
