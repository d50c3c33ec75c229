package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Minute-clock ticker. Takes only the time state; it re-reads the wall clock
// each minute and sleeps to the next whole-minute boundary.
internal class ClockOverlayTicker(
    private val now: MutableState<Long>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        while (true) {
            // The wall clock is re-read every pass, so a late wake-up never accumulates drift.
            now.value = System.currentTimeMillis()
            // Sleep to the next whole-minute boundary, so the face
            // ticks when the minute rolls over.
            val millisToNextMinute = 60000L - now.value % 60000L
            // For example, at 125000 ms the remainder is 5000, so it sleeps 55000 ms until 180000.
            // On an exact boundary it sleeps a full 60000. The loop ends only when the coroutine
            // is cancelled.
            delay(millisToNextMinute)
        }
    }
}
