package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

/** One page of an item search. */
internal suspend fun EmbyClient.searchItemsPage(
    acc: EmbyAccount,
    params: Map<String, String>
): EmbyItemsPage =
    api(acc.serverUrl).items(acc.accessToken, acc.userId, params)
