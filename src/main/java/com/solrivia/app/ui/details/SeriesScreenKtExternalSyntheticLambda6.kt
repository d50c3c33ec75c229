/*
 * Holds a coroutine scope, two mutable states, both view models, a lifecycle and a nav controller.
 * For each EpisodeRow it receives, it forwards all of them together with the row to lambda6.
 */
package com.solrivia.app.ui.details

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import com.solrivia.app.playback.VodEngineViewModel
import kotlinx.coroutines.CoroutineScope

class SeriesScreenKtExternalSyntheticLambda6(
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val vodEngineViewModel: VodEngineViewModel,
    val seriesViewModel: SeriesViewModel,
    val lifecycle: Lifecycle,
    val navController: NavController
) : (EpisodeRow) -> Unit {
    /**
     * The row goes last, after the captured values, matching lambda6's parameter order.
     */
    override fun invoke(row: EpisodeRow) {
        lambda6(scope, firstState, secondState, vodEngineViewModel, seriesViewModel, lifecycle, navController, row)
    }
}
