package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

/**
 * "Next Up" items for the user, requested with the client's default fields.
 */
suspend fun EmbyClient.nextUp(
    acc: EmbyAccount,
    limit: Int,
): List<EmbyItem> =
    api(acc.serverUrl)
        .nextUp(acc.accessToken, acc.userId, limit, defaultFields)
        .items
