package com.solrivia.app.ui.live

/**
 * A section label ("Scheduled", "Recorded") in the recordings list; never selectable, so focus
 * moves skip it.
 */
internal data class RecHeader(val title: String) : RecDisplay
