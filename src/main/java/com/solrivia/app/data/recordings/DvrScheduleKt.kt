@file:JvmName("DvrScheduleKt")

package com.solrivia.app.data.recordings

/** Recorder slots committed now: active recordings plus in-flight bookings that aren't
 * already among the active ones. */
fun recorderSlotsTaken(active: List<Pair<String, Int>>, inFlight: Collection<DvrSchedule>): Int {
    // An in-flight booking whose account and stream are already active counts only once.
    val boot = active.toSet()
    return active.size + inFlight.count { (it.accountKey to it.streamId) !in boot }
}
