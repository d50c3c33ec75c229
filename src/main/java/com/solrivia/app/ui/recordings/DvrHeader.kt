package com.solrivia.app.ui.recordings

/**
 * Section label in the DVR list ("Recording now", "Scheduled", "Recorded"); never focused, so
 * focus moves and confirmations skip it.
 */
internal data class DvrHeader(val title: String) : DvrRow
