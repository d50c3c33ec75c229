package com.solrivia.app.data.live

/** A planned recording of a channel between a start and an end time. */
data class ScheduledRecording(val channelId: Int, val startSec: Long, val endSec: Long)
