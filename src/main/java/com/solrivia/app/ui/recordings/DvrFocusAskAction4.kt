/*
 * Moves the list focus to this row's index, then asks about the row, so a prompt always follows a
 * focus change.
 */
package com.solrivia.app.ui.recordings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DvrFocusAskAction4(
    private val index: Int,
    private val row: DvrRow,
    private val focusState: MutableIntState,
    private val confirmState: MutableState<Confirm?>,
) : () -> Unit {
    override fun invoke() { setFocus(focusState, index); askAbout(confirmState, row) }
}
