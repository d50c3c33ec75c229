/*
 * Turns normalized playback events into ordered timer and report actions for an adapter to carry
 * out. Each call to on() updates the session flags and returns actions. Arming a timer takes a
 * fresh id from one shared counter and stores it as that timer's live arm. An expiry event fails
 * the session only if its id still matches the live arm, so an expiry from a cancelled or replaced
 * arm does nothing. Every end path goes through ended(), which latches terminal until the next
 * Load.
 */
package com.solrivia.app.playback.engine

/**
 * Pure decision core for one VLC playback session — no libVLC types, so every
 * lifecycle decision is unit-testable against a fake event sequence with an
 * injectable clock.
 *
 * Once the session has ended, every event but [VlcEvent.Load] is ignored.
 */
class VlcSession(
    var profile: VlcProfile = VlcProfile.LIVE,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Set only by ended() and cleared only by reset(), which on() calls on Load.
    private var terminal = false
    // Set by the first Playing or FirstPicture; it decides whether a later Playing counts as a
    // reconnect and whether failures are OPEN or ERROR.
    private var played = false
    private var pictureSeen = false
    private var videoEsCount = 0
    // Set only by TimeChanged; a normal EndReached with no tick is reported as an ERROR rather
    // than a clean end.
    private var playPauseTicked = false
    private var paused = false
    private var inBuffering = false

    // Each arm field holds the id of the live timer or NONE; expiry events are checked against
    // these.
    private var openingArm = NONE
    private var noVideoArm = NONE
    private var stallArm = NONE
    // reset() leaves this alone, so ids keep rising across loads and an expiry left over from an
    // earlier load can never match a new arm.
    private var armCounter = 0
    // Start of the no-video grace period; it is kept across re-arms so the total wait stays within
    // maxNoVideoMs, and cancelNoVideo clears it.
    private var noVideoStartedAt: Long? = null

    /** True while at least one video ES is present. */
    val hasVideoEs: Boolean get() = videoEsCount > 0

    // profile and armCounter are left untouched.
    fun reset() {
        played = false
        pictureSeen = false
        videoEsCount = 0
        playPauseTicked = false
        paused = false
        inBuffering = false
        noVideoStartedAt = null
        terminal = false
        openingArm = NONE
        noVideoArm = NONE
        stallArm = NONE
    }

    /** Feeds one normalized event in arrival order; returns the actions the
     *  adapter executes in order. */
    fun on(event: VlcEvent): List<Action> {
        // The reset runs before the terminal check, so Load is the only event that can restart an
        // ended session.
        if (event is VlcEvent.Load) reset()
        if (terminal) return emptyList()
        return when (event) {
            VlcEvent.Load -> listOf(armOpening())
            VlcEvent.Opening -> emptyList()

            is VlcEvent.Buffering -> {
                // Out-of-range or non-finite percentages are dropped without touching inBuffering.
                if (event.percent.isNaN() || event.percent.isInfinite() || event.percent !in 0f..100f) {
                    emptyList()
                } else {
                    // 42.5 means buffering and 100 means done; a later 57 gives no edge, because
                    // only a change of state re-arms.
                    val buffering = event.percent < 100f
                    val edge = buffering != inBuffering
                    inBuffering = buffering
                    // On a buffering edge while playing with a video ES but no
                    // picture yet, re-arm the no-video window.
                    if (edge && played && hasVideoEs && !pictureSeen && !paused) {
                        listOf(armNoVideo())
                    } else emptyList()
                }
            }

            VlcEvent.Playing -> {
                // A second Playing, for example after a pause, neither cancels opening nor reports
                // ready again.
                val reconnect = played
                played = true
                paused = false
                buildList {
                    if (!reconnect) {
                        add(cancelOpening())
                        add(Action.ReportReady)
                    }
                    // Re-check no-video on every Playing while no picture has
                    // been seen.
                    add(armStall())
                    if (hasVideoEs && !pictureSeen) add(armNoVideo())
                }
            }

            VlcEvent.Paused -> {
                paused = true
                // Cancelling no-video also clears its start time, so the next arm after resuming
                // gets the full grace again.
                listOf(cancelStall(), cancelNoVideo())
            }

            VlcEvent.FirstPicture -> {
                if (pictureSeen) {
                    emptyList()
                } else {
                    pictureSeen = true
                    buildList {
                        // A picture proves playback even if Playing never
                        // arrived: promote and start the stall clock.
                        if (!played) {
                            played = true
                            paused = false
                            add(cancelOpening())
                            add(Action.ReportReady)
                            add(armStall())
                        }
                        add(cancelNoVideo())
                        add(Action.ReportRendered)
                    }
                }
            }

            is VlcEvent.EsAdded -> buildList {
                if (event.trackType == TRACK_VIDEO) {
                    videoEsCount++
                    if (played && !paused && !pictureSeen) add(armNoVideo())
                }
                add(Action.ReportTracks)
            }

            is VlcEvent.EsDeleted -> buildList {
                // The count check keeps a delete with no matching add from pushing the count below
                // zero.
                if (event.trackType == TRACK_VIDEO && videoEsCount > 0) {
                    videoEsCount--
                    if (videoEsCount == 0 && !pictureSeen) add(cancelNoVideo())
                }
                add(Action.ReportTracks)
            }

            VlcEvent.EsSelected -> listOf(Action.ReportTracks)

            VlcEvent.TimeChanged -> {
                // A tick counts as progress and pushes the stall timer back, but only while
                // playing and not paused.
                playPauseTicked = true
                if (played && !paused) listOf(armStall()) else emptyList()
            }

            VlcEvent.Seek -> if (played && !paused) listOf(armStall()) else emptyList()

            // The checks run in order. For example, with endIsFailure false and played true but no
            // TimeChanged ever seen, the result is ReportFailure(ERROR) rather than ReportEnded.
            VlcEvent.EndReached -> when {
                profile.endIsFailure -> ended(Action.ReportFailure(VlcFailureKind.ENDED, MSG_ENDED))
                !played -> ended(Action.ReportFailure(VlcFailureKind.OPEN, MSG_OPEN))
                !playPauseTicked -> ended(Action.ReportFailure(VlcFailureKind.ERROR, MSG_ERROR))
                else -> ended(Action.ReportEnded)
            }

            // Unlike EndReached, this path never yields ReportEnded.
            VlcEvent.EndReachedEarly -> when {
                profile.endIsFailure -> ended(Action.ReportFailure(VlcFailureKind.ENDED, MSG_ENDED))
                !played -> ended(Action.ReportFailure(VlcFailureKind.OPEN, MSG_OPEN))
                else -> ended(Action.ReportFailure(VlcFailureKind.ERROR, MSG_ENDED_EARLY))
            }

            VlcEvent.EncounteredError ->
                ended(Action.ReportFailure(if (played) VlcFailureKind.ERROR else VlcFailureKind.OPEN, MSG_ERROR))

            // Stopped ends the session with only CancelAll and no report.
            VlcEvent.Stopped -> ended()

            is VlcEvent.OpeningExpired ->
                expired(event.armId, openingArm, VlcFailureKind.OPEN, MSG_OPEN)
            is VlcEvent.NoVideoExpired ->
                expired(event.armId, noVideoArm, VlcFailureKind.NO_VIDEO, MSG_NO_VIDEO)
            is VlcEvent.StallExpired ->
                expired(event.armId, stallArm, VlcFailureKind.STALL, MSG_STALL)
        }
    }

    private fun armOpening(): Action {
        openingArm = ++armCounter
        return Action.ArmOpening(openingArm)
    }

    private fun armNoVideo(): Action {
        // For example, with maxNoVideoMs 20000 and noVideoMs 8000, a first arm at t=0 waits 8000
        // ms. A re-arm at t=15000 waits the 5000 ms left, and a re-arm at t=3000 while buffering
        // waits 17000 ms.
        val now = clockMs()
        val since = noVideoStartedAt ?: now.also { noVideoStartedAt = it }
        val remaining = (profile.maxNoVideoMs - (now - since)).coerceAtLeast(0L)
        // While buffering, wait out the remaining maximum grace instead of the
        // shorter no-video step.
        val delay = if (inBuffering) remaining else minOf(profile.noVideoMs, remaining)
        noVideoArm = ++armCounter
        return Action.ArmNoVideo(noVideoArm, delay)
    }

    private fun armStall(): Action {
        stallArm = ++armCounter
        return Action.ArmStall(stallArm)
    }

    private fun cancelOpening(): Action {
        openingArm = NONE
        return Action.CancelOpening
    }

    private fun cancelNoVideo(): Action {
        noVideoArm = NONE
        noVideoStartedAt = null
        return Action.CancelNoVideo
    }

    private fun cancelStall(): Action {
        stallArm = NONE
        return Action.CancelStall
    }

    // The result is CancelAll followed by the given reports; a second call returns an empty list,
    // so only one end is ever reported.
    private fun ended(vararg reports: Action): List<Action> {
        if (terminal) return emptyList()
        terminal = true
        openingArm = NONE
        noVideoArm = NONE
        stallArm = NONE
        return listOf(Action.CancelAll, *reports)
    }

    // An expiry is stale, and ignored, when its arm was cancelled or replaced by a newer id.
    private fun expired(armId: Int, live: Int, kind: VlcFailureKind, message: String): List<Action> =
        if (terminal || live == NONE || armId != live) emptyList()
        else ended(Action.ReportFailure(kind, message))

    companion object {
        // The counter is pre-incremented from 0, so real ids start at 1 and never equal this
        // sentinel.
        private const val NONE = -1
        // Compared with EsAdded and EsDeleted track types to count video streams.
        const val TRACK_VIDEO = 1

        /** No data at all after Load. */
        const val OPEN_MS = 20_000L

        /** Playing but never a frame. */
        const val NO_VIDEO_MS = 8_000L

        /** Ticks stopped for this long while Playing. */
        const val STALL_MS = 15_000L

        const val MSG_OPEN = "VLC: no data from the stream"
        const val MSG_NO_VIDEO = "VLC opened the stream but got no video"
        const val MSG_STALL = "VLC: stream stalled"
        const val MSG_ERROR = "VLC couldn't play this stream"
        const val MSG_ENDED_EARLY = "VLC: the file ended early. Press OK to retry."
        const val MSG_ENDED = "VLC: stream ended. Press OK to retry."
    }
}
