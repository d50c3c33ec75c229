/*
 * Loops until its coroutine is cancelled, requesting the channel's guide EPG whenever it is not
 * fresh, then waiting 15 seconds.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.XtLiveStream
import kotlinx.coroutines.delay

internal suspend fun guideChromeEpgRefresh(vm: LivePlayerViewModel, channel: XtLiveStream) {
    while (true) {
        if (!vm.guideEpgFresh(channel.streamId)) {
            vm.requestGuideEpg(channel.streamId)
        }
        delay(15_000)
    }
}
