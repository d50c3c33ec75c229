package com.solrivia.app.playback.engine

/** The engine's answer to a failure. */
sealed class Decision {
    /** Retry the current attempt on ExoPlayer. */
    object RetryExo : Decision()
    /** Surface the failure together with a [hint]. */
    data class SurfaceWithHint(val hint: String) : Decision()
    /** Surface the failure; no engine switch. */
    object Surface : Decision()
    /** Open the same URL in VLC; [remember] marks whether the switch should be remembered. */
    data class SwitchToVlc(val remember: Boolean, val reason: String) : Decision()
}
