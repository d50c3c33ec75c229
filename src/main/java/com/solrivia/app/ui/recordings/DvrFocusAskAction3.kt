/*
 * Click callback that sets the shared focus to index and then requests a confirmation for row
 * through the shared confirm state.
 */
package com.solrivia.app.ui.recordings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DvrFocusAskAction3(
    private val index: Int,
    private val row: DvrRow,
    private val focusState: MutableIntState,
    private val confirmState: MutableState<Confirm?>,
) : () -> Unit {
    override fun invoke() { setFocus(focusState, index); askAbout(confirmState, row) }
}
