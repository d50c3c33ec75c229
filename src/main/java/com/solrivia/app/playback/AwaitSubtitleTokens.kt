package com.solrivia.app.playback

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// Suspend until the loaded media item's token matches the current play token, polling every 200 ms.
internal suspend fun awaitSubtitleTokens(
    loadedToken: MutableIntState,
    playToken: MutableIntState,
) {
    // Never returns if the tokens never match, so cancellation is the only other exit.
    while (loadedToken.intValue != playToken.intValue) delay(200)
}
