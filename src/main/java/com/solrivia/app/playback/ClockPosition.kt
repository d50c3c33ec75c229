package com.solrivia.app.playback

/** The screen corner the on-screen clock sits in; [key] is what [ClockSettings] stores. */
enum class ClockPosition(val key: String) {
    TOP_LEFT("top_left"),
    TOP_RIGHT("top_right"),
    BOTTOM_LEFT("bottom_left"),
    BOTTOM_RIGHT("bottom_right"),
}
