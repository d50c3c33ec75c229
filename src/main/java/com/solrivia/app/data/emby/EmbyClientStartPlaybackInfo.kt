package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

/** Requests PlaybackInfo for [itemId] with the client's auth header, passing the request's
 *  fields both as query values and as the body. */
internal suspend fun EmbyClient.startPlaybackInfo(
    acc: EmbyAccount,
    itemId: String,
    body: PlaybackInfoRequest
): PlaybackInfoResponse {
    val api = api(acc.serverUrl)
    return api.playbackInfo(
        acc.accessToken, authHeader(), itemId, acc.userId,
        isPlayback = body.isPlayback,
        autoOpen = body.autoOpenLiveStream,
        startTimeTicks = body.startTimeTicks,
        maxBitrate = body.maxStreamingBitrate,
        directPlay = body.enableDirectPlay,
        directStream = body.enableDirectStream,
        transcoding = body.enableTranscoding,
        allowVideoCopy = body.allowVideoStreamCopy,
        allowAudioCopy = body.allowAudioStreamCopy,
        body = body
    )
}
