/*
 * Handles a row's play tap: it focuses that row's index, then plays the recording through the view
 * model only when it is not scheduled.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavController

internal class RecordingPlayAction(
    private val index: Int,
    private val entry: RecItem,
    private val vm: RecordingsViewModel,
    private val nav: NavController,
    private val focus: MutableIntState,
) : () -> Unit {
    override fun invoke() { focus.intValue = index; if (!entry.scheduled) vm.play(entry.rec, nav) }
}
