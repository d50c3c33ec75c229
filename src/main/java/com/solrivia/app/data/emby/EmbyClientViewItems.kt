package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

/** User's library views. */
internal suspend fun EmbyClient.viewItems(acc: EmbyAccount): List<EmbyItem> =
    api(acc.serverUrl).views(acc.accessToken, acc.userId).items
