package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

/**
 * Continue Watching: the user's resume items matching [params].
 */
suspend fun EmbyClient.resumeItems(
    acc: EmbyAccount,
    params: Map<String, String>,
): List<EmbyItem> = api(acc.serverUrl).resumeItems(acc.accessToken, acc.userId, params).items
