/*
 * A track choice: its label, whether it is selected, and its select action.
 */
package com.solrivia.app.playback

class TrackOption(val label: String, val selected: Boolean, val onSelect: () -> Unit)
