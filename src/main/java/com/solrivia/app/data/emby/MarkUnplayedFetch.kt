/*
 * Asks the account's server to mark one item unplayed for its user, ignoring any returned value.
 */
package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

suspend fun EmbyClient.markUnplayed(acc: EmbyAccount, itemId: String) {
    api(acc.serverUrl).markUnplayed(acc.accessToken, acc.userId, itemId)
}
