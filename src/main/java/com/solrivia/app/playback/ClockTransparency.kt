package com.solrivia.app.playback

/** How see-through the on-screen clock is; [key] is what [ClockSettings] stores. */
enum class ClockTransparency(val key: String) {
    OPAQUE("opaque"),
    SEMI("semi"),
    CLEAR("clear"),
}
