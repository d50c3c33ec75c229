package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** After a short delay, bumps the reload tick if still started and neither the play token nor the tick changed. */
private suspend fun livePlayerReloadAfterDelay(vm: LivePlayerViewModel, token: Int, tick: Int, lifecycleStarted: MutableState<Boolean>, reloadTick: MutableIntState) {
    delay(700)
    // A newer tune or reload during the 700 ms wait, or the lifecycle stopping, makes this bump
    // stale, so it is dropped.
    if (lifecycleStarted.value && vm.playToken == token && reloadTick.intValue == tick)
        reloadTick.intValue = reloadTick.intValue + 1
}
