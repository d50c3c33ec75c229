/*
 * Click callback that focuses index first and then records a confirmation request for row in the
 * shared confirm state.
 */
package com.solrivia.app.ui.recordings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DvrFocusAskAction7(
    private val index: Int,
    private val row: DvrRow,
    private val focusState: MutableIntState,
    private val confirmState: MutableState<Confirm?>,
) : () -> Unit {
    override fun invoke() { setFocus(focusState, index); askAbout(confirmState, row) }
}
