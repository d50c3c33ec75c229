package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

/** Reports the play session of [info] as stopped so the server releases it, then fails with
 *  [message]. A blank play session id skips the report; a failed report is ignored. */
internal suspend fun EmbyClient.releaseAndFail(
    info: PlaybackInfoResponse,
    acc: EmbyAccount,
    itemId: String,
    startPositionMs: Long,
    message: String
): Nothing {
    if (info.playSessionId.isBlank()) error(message)
    runCatching {
        val api = api(acc.serverUrl)
        api.reportStopped(
            acc.accessToken, authHeader(),
            EmbyPlaybackReport(
                itemId = itemId,
                positionTicks = startPositionMs * 10_000L,
                playSessionId = info.playSessionId
            )
        )
    }
    error(message)
}
