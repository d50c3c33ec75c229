/*
 * Click action that first moves the shared list focus to this row's index, then opens a
 * confirmation prompt about that row.
 */
package com.solrivia.app.ui.recordings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DvrFocusAskAction1(
    private val index: Int,
    private val row: DvrRow,
    private val focusState: MutableIntState,
    private val confirmState: MutableState<Confirm?>,
) : () -> Unit {
    override fun invoke() { setFocus(focusState, index); askAbout(confirmState, row) }
}
