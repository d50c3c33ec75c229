package com.solrivia.app.ui.details

/** What the hero CTA will play, and from where. */
data class PlayTarget(val row: EpisodeRow, val resume: Boolean)
