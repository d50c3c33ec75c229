package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

/**
 * Hides an item from the user's resume list.
 */
suspend fun EmbyClient.removeFromResume(acc: EmbyAccount, itemId: String) {
    // Always passes true, so this function never brings an item back.
    api(acc.serverUrl).hideFromResume(acc.accessToken, acc.userId, itemId, true)
}
