package com.solrivia.app.ui.live

/**
 * The fullscreen player's D-pad mapping, kept pure: what OK, ◀ and ▶ do by
 * player state, and the hint line that describes them.
 */
object FullscreenKeys {

    /** What OK does, by stream state: a failed stream offers retry or the
     *  guide, catch-up toggles pause, a playing stream opens the menu. */
    enum class Ok { MENU, GUIDE, RETRY, PLAY_PAUSE }

    /**
     * Branch order matters. Failure outranks catch-up, and catch-up outranks playing, so a failed
     * catch-up stream gets RETRY or GUIDE, never PLAY_PAUSE.
     */
    fun ok(failed: Boolean, vlcRetry: Boolean, catchingUp: Boolean, playing: Boolean): Ok = when {
        failed && vlcRetry -> Ok.RETRY
        failed -> Ok.GUIDE
        catchingUp -> Ok.PLAY_PAUSE
        playing -> Ok.MENU
        else -> Ok.GUIDE
    }

    /** What ◀ / ▶ do: seek during catch-up; otherwise ◀ opens the guide (or
     *  goes back to the caller) and ▶ flips to the last channel. */
    enum class Arrow { GUIDE, BACK_TO_CALLER, LAST_CHANNEL, SEEK_BACK, SEEK_FORWARD }

    /**
     * Catch-up outranks backToCaller, so during catch-up ◀ always seeks, even when a caller is
     * waiting.
     */
    fun left(catchingUp: Boolean, backToCaller: Boolean = false): Arrow =
        if (catchingUp) Arrow.SEEK_BACK else if (backToCaller) Arrow.BACK_TO_CALLER else Arrow.GUIDE

    fun right(catchingUp: Boolean): Arrow =
        if (catchingUp) Arrow.SEEK_FORWARD else Arrow.LAST_CHANNEL

    /** The on-screen D-pad hint line. */
    fun hint(catchingUp: Boolean, lastChannel: String?, backToCaller: Boolean = false): String =
        if (catchingUp) "OK Pause   ·   Hold OK Menu   ·   ◀ ▶ Seek"
        else "OK Menu   ·   ◀ ${if (backToCaller) "Back" else "Guide"}" +
            lastChannel?.takeIf { it.isNotBlank() }?.let { "   ·   ▶ Last: $it" }.orEmpty()
}
