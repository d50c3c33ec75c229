/*
 * Opens the delete confirmation for one row: it focuses that row's index, then sets confirmDelete
 * to true.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RecordingConfirmAction(
    private val index: Int,
    private val focus: MutableIntState,
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { focus.intValue = index; confirmDelete.value = true }
}
