/*
 * Returns the whole items page matching the query parameters, without unwrapping its item list.
 */
package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

suspend fun EmbyClient.movies(
    acc: EmbyAccount,
    params: Map<String, String>,
): EmbyItemsPage = api(acc.serverUrl).items(acc.accessToken, acc.userId, params)
