/*
 * Holds the series view model, a coroutine scope, two mutable states, the engine view model, a
 * lifecycle and a nav controller. On each no-argument call, it passes them to lambda7 in that
 * order.
 */
package com.solrivia.app.ui.details

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import com.solrivia.app.playback.VodEngineViewModel
import kotlinx.coroutines.CoroutineScope

class SeriesScreenKtExternalSyntheticLambda7(
    val seriesViewModel: SeriesViewModel,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val vodEngineViewModel: VodEngineViewModel,
    val lifecycle: Lifecycle,
    val navController: NavController
) : () -> Unit {
    /**
     * Takes no input, so every call gives lambda7 the same captured instances.
     */
    override fun invoke() {
        lambda7(seriesViewModel, scope, firstState, secondState, vodEngineViewModel, lifecycle, navController)
    }
}
