/*
 * Invoked on click, it stores index as the list focus before asking about row, so the prompt
 * concerns the focused entry.
 */
package com.solrivia.app.ui.recordings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DvrFocusAskAction2(
    private val index: Int,
    private val row: DvrRow,
    private val focusState: MutableIntState,
    private val confirmState: MutableState<Confirm?>,
) : () -> Unit {
    override fun invoke() { setFocus(focusState, index); askAbout(confirmState, row) }
}
