/*
 * Immutable value pairing a title with start and end millisecond times.
 */
package com.solrivia.app.data.recordings

data class DvrBusyWindow(val title: String, val startMs: Long, val endMs: Long)
