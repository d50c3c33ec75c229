/*
 * Turns one call to lambdaMvFit69 into a no-argument function object. It keeps the caption
 * preferences, engine host, view model, scope, int states, states and app graph until something
 * invokes it.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solrivia.app.AppGraph
import com.solrivia.app.playback.CaptionPrefs
import com.solrivia.app.playback.engine.LiveEngineHost
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them to lambdaMvFit69 when invoked.
class LivePlayerScreenLambda69(
    val captionPrefs: CaptionPrefs,
    val liveEngineHost: LiveEngineHost,
    val livePlayerViewModel: LivePlayerViewModel,
    val coroutineScope: CoroutineScope,
    val mutableIntState: MutableIntState,
    val mutableState: MutableState<*>,
    val mutableState2: MutableState<*>,
    val appGraph: AppGraph,
    val mutableIntState2: MutableIntState,
) : () -> Any? {

    override fun invoke(): Any? {
        // Arguments go in declaration order, which must match lambdaMvFit69's parameter order. Its
        // result is returned unchanged as Any?.
        return lambdaMvFit69(captionPrefs, liveEngineHost, livePlayerViewModel, coroutineScope, mutableIntState, mutableState, mutableState2, appGraph, mutableIntState2)
    }
}
