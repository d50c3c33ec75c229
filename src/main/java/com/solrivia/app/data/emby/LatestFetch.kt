package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

/** The items matching [params], unwrapped from their page. */
suspend fun EmbyClient.latest(acc: EmbyAccount, params: Map<String, String>): List<EmbyItem> =
    api(acc.serverUrl).items(acc.accessToken, acc.userId, params).items
