package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

/** One page of a series list. */
internal suspend fun EmbyClient.seriesListPage(
    acc: EmbyAccount,
    params: Map<String, String>
): EmbyItemsPage =
    api(acc.serverUrl).items(acc.accessToken, acc.userId, params)
