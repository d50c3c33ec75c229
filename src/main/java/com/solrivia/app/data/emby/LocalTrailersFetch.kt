package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

/** The item's local trailers. */
suspend fun EmbyClient.localTrailers(acc: EmbyAccount, itemId: String): List<EmbyItem> =
    api(acc.serverUrl).localTrailers(acc.accessToken, acc.userId, itemId)
