/*
 * Interprets key releases on the playback box, with the track picker, the up-next overlay and an
 * error message checked in that order before normal transport controls. The handler reports its
 * results by writing to Compose state holders that the caller supplies: index, tuneTick, osdNonce,
 * lastKnownPosition and startOverIndex. It does not return those results. Seeks and play/pause go
 * straight to engines.active. Once the media has ended, the handler instead records a resume
 * position or a start-over marker and bumps tuneTick.
 */
package com.solrivia.app.playback

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.playback.engine.MediaState
import com.solrivia.app.playback.engine.VodEngineHost
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal class PlaybackBoxKeyHandler(
    private val currentIndex: State<Int>,
    private val request: PlaybackRequest,
    private val engines: VodEngineHost,
    private val trackPickerVisible: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
    private val upNextVisible: MutableState<Boolean>,
    private val index: MutableIntState,
    private val errorMessage: MutableState<String?>,
    private val queueVlc: MutableState<Boolean>,
    private val errorHint: MutableState<String?>,
    private val tuneTick: MutableIntState,
    private val lastKnownPosition: MutableState<Pair<Int, Long>>,
    private val startOverIndex: MutableIntState,
    private val osdNonce: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyUp is handled, so key-down and other event types return false and stay
        // unconsumed.
        if (event.type != KeyEventType.KeyUp) return false
        val key = event.key
        return when {
            // While the picker is open, only Back and Escape are consumed. They close the picker
            // and return focus to the box, and any exception from requestFocus is swallowed.
            trackPickerVisible.value -> when (key) {
                Key.Back, Key.Escape -> {
                    trackPickerVisible.value = false
                    runCatching { focusRequester.requestFocus() }
                    true
                }
                else -> false
            }
            upNextVisible.value -> {
                // While the up-next overlay is showing, every key is consumed.
                when (key) {
                    Key.DirectionCenter,
                    Key.Enter,
                    Key.MediaPlay,
                    Key.MediaPlayPause,
                    -> {
                        val next = currentIndex.value + 1
                        upNextVisible.value = false
                        // The index only advances if a next item exists. With 3 items at index 2,
                        // next is 3, which is not less than 3, so the overlay just hides.
                        if (next < request.items.size) index.intValue = next
                    }
                    Key.DirectionDown,
                    Key.Back,
                    Key.Escape,
                    -> upNextVisible.value = false
                    else -> {}
                }
                true
            }
            // Unlike the up-next branch, keys other than the confirm group are left unconsumed
            // here.
            errorMessage.value != null -> {
                when (key) {
                    Key.DirectionCenter,
                    Key.Enter,
                    Key.MediaPlay,
                    Key.MediaPlayPause,
                    -> {
                        // Confirming an error clears the message and hint, turns queueVlc off and
                        // bumps tuneTick.
                        queueVlc.value = false
                        errorMessage.value = null
                        errorHint.value = null
                        tuneTick.intValue += 1
                        true
                    }
                    else -> false
                }
            }
            else -> {
                // This is read once before dispatch, so every key below sees the same ended state.
                val replayAtEnd = engines.active.mediaState == MediaState.ENDED
                when (key) {
                    // Left and MediaRewind both step back 10 seconds. Right and MediaFastForward
                    // both step forward 30 seconds.
                    Key.DirectionLeft ->
                        seekBy(
                            engines,
                            currentIndex,
                            lastKnownPosition,
                            startOverIndex,
                            tuneTick,
                            osdNonce,
                            -10_000L,
                        )
                    Key.DirectionRight ->
                        seekBy(
                            engines,
                            currentIndex,
                            lastKnownPosition,
                            startOverIndex,
                            tuneTick,
                            osdNonce,
                            30_000L,
                        )
                    Key.MediaRewind ->
                        seekBy(
                            engines,
                            currentIndex,
                            lastKnownPosition,
                            startOverIndex,
                            tuneTick,
                            osdNonce,
                            -10_000L,
                        )
                    Key.MediaFastForward ->
                        seekBy(
                            engines,
                            currentIndex,
                            lastKnownPosition,
                            startOverIndex,
                            tuneTick,
                            osdNonce,
                            30_000L,
                        )
                    Key.MediaPlay,
                    Key.MediaPause,
                    Key.DirectionCenter,
                    Key.Enter,
                    Key.MediaPlayPause,
                    -> {
                        // Play and the confirm keys restart the item when it has ended. MediaPause
                        // always pauses, even at the end.
                        when (key) {
                            Key.MediaPlay ->
                                if (replayAtEnd) {
                                    replayFromStart(
                                        currentIndex,
                                        lastKnownPosition,
                                        startOverIndex,
                                        tuneTick,
                                    )
                                } else {
                                    engines.active.play()
                                    osdNonce.intValue += 1
                                    true
                                }
                            Key.MediaPause -> {
                                engines.active.pause()
                                osdNonce.intValue += 1
                                true
                            }
                            else ->
                                if (replayAtEnd) {
                                    replayFromStart(
                                        currentIndex,
                                        lastKnownPosition,
                                        startOverIndex,
                                        tuneTick,
                                    )
                                } else {
                                    togglePause(engines, osdNonce)
                                }
                        }
                    }
                    // Menu opens the picker directly, because the earlier branches already ensure
                    // that no overlay or error is showing.
                    Key.Menu -> {
                        trackPickerVisible.value = true
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * Clears the saved position by setting it to -1 to 0L and marks the current index for
     * start-over. It bumps tuneTick rather than seeking the ended engine.
     */
    private fun replayFromStart(
        currentIndex: State<Int>,
        lastKnownPosition: MutableState<Pair<Int, Long>>,
        startOverIndex: MutableIntState,
        tuneTick: MutableIntState,
    ): Boolean {
        lastKnownPosition.value = -1 to 0L
        startOverIndex.intValue = currentIndex.value
        tuneTick.intValue += 1
        return true
    }

    private fun seekBy(
        host: VodEngineHost,
        currentIndex: State<Int>,
        lastKnownPosition: MutableState<Pair<Int, Long>>,
        startOverIndex: MutableIntState,
        tuneTick: MutableIntState,
        osdNonce: MutableIntState,
        delta: Long,
    ): Boolean {
        val duration = host.active.durationMs
        // The target is clamped into the range from 0 to duration minus one second. At 5,000 ms a
        // -10,000 step gives 0. With a 60,000 ms duration, 55,000 plus 30,000 caps at 59,000. When
        // duration is 0 or unknown, only the lower bound applies.
        var target = (host.active.positionMs + delta).coerceAtLeast(0L)
        if (duration > 0) target = target.coerceAtMost(duration - 1_000L)
        // This second floor is needed for very short media. With a duration of 500 ms the cap is
        // -500 ms, which this line lifts back to 0.
        target = target.coerceAtLeast(0L)
        val wasAtEnd = host.active.mediaState == MediaState.ENDED

        // An ended engine is not asked to seek. A positive target is stored as the resume position
        // for this index, and a zero target becomes a start-over request. Either way tuneTick and
        // osdNonce are bumped.
        if (wasAtEnd) {
            if (target > 0) {
                lastKnownPosition.value = currentIndex.value to target
                startOverIndex.intValue = -1
            } else {
                lastKnownPosition.value = -1 to 0L
                startOverIndex.intValue = currentIndex.value
            }
            tuneTick.intValue += 1
            osdNonce.intValue += 1
            return true
        }

        // A manual seek cancels any pending start-over marker for this item, so the marker no
        // longer applies after the user has moved.
        if (startOverIndex.intValue == currentIndex.value) {
            startOverIndex.intValue = -1
        }
        host.active.seekTo(target)
        osdNonce.intValue += 1
        return true
    }

    private fun togglePause(host: VodEngineHost, state: MutableIntState): Boolean {
        // The choice follows playWhenReady rather than mediaState, so a buffering item that is set
        // to play will be paused.
        if (host.active.playWhenReady) host.active.pause() else host.active.play()
        state.intValue += 1
        return true
    }

}
