/*
 * Loads a series' episodes for the account's user and returns only the items list from the
 * response.
 */
package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

/**
 * The requested fields are the client's defaults plus MediaStreams and PremiereDate, joined by
 * commas.
 */
internal suspend fun loadEpisodes(client: EmbyClient, account: EmbyAccount, seriesId: String): List<EmbyItem> =
    client.api(account.serverUrl).episodes(
        account.accessToken, seriesId, account.userId,
        "${client.defaultFields},MediaStreams,PremiereDate",
    ).items
