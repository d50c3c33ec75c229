/*
 * Click action that focuses this row's index, then plays its recording metadata via the view
 * model; row must be a DvrItem, or the cast throws.
 */
package com.solrivia.app.ui.recordings

import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavController

internal class DvrFocusPlayAction(
    private val index: Int,
    private val vm: DvrViewModel,
    private val row: DvrRow,
    private val nav: NavController,
    private val focusState: MutableIntState,
) : () -> Unit {
    override fun invoke() { setFocus(focusState, index); vm.play((row as DvrItem).meta, nav) }
}
