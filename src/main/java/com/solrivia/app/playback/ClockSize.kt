package com.solrivia.app.playback

/** The on-screen clock's text size; [key] is what [ClockSettings] stores. */
enum class ClockSize(val key: String) {
    SMALL("small"),
    MEDIUM("medium"),
    LARGE("large"),
}
