/*
 * Holds the screen's rows, display flag, view model, navigation controller and shared focus,
 * confirm and active-recording states, so the list body can be passed where a LazyListScope lambda
 * is expected. Each invocation forwards these values unchanged to dvrScreenContent, with the
 * receiving scope last.
 */
package com.solrivia.app.ui.recordings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.solrivia.app.data.recordings.RecordingManager

/**
 * Builds the lazy list content of the DVR screen.
 */
internal class DvrScreenLazyContent(
    val rows: List<DvrRow>,
    val showActive: Boolean,
    val viewModel: DvrViewModel,
    val navController: NavController,
    val focusState: MutableIntState,
    val confirmState: MutableState<Confirm?>,
    val activeState: State<List<RecordingManager.Active>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) = dvrScreenContent(
        rows, showActive, viewModel, navController,
        focusState, confirmState, activeState, lazyListScope,
    )
}
