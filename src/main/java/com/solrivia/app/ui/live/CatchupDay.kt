package com.solrivia.app.ui.live

/**
 * One row of the channel-Guide "Catch-up" day picker: today and the past `N`
 * midnight-aligned days, newest first.
 */
data class CatchupDay(
    val startMs: Long,
    val endMs: Long,
    val label: String,
)
