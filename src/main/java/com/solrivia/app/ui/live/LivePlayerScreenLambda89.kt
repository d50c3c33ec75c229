/*
 * Holds the same eighteen kinds of captured values as the Lambda86 wrapper, but sends them to
 * lambdaPictureInPictureControls89. The captured states are shared objects, not snapshots. Writes
 * made during the call show up wherever else the screen reads those states.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.solrivia.app.AppGraph
import com.solrivia.app.data.xtream.XtLiveStream
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them to lambdaPictureInPictureControls89 when invoked.
class LivePlayerScreenLambda89(
    val mutableState: MutableState<*>,
    val livePlayerViewModel: LivePlayerViewModel,
    val xtLiveStream: XtLiveStream,
    val flag: Boolean,
    val mutableState2: MutableState<*>,
    val mutableIntState: MutableIntState,
    val mutableState3: MutableState<*>,
    val mutableIntState2: MutableIntState,
    val mutableIntState3: MutableIntState,
    val mutableState4: MutableState<*>,
    val mutableLongState: MutableLongState,
    val mutableIntState4: MutableIntState,
    val mutableState5: MutableState<*>,
    val mutableState6: MutableState<*>,
    val mutableState7: MutableState<*>,
    val appGraph: AppGraph,
    val coroutineScope: CoroutineScope,
    val mutableState8: MutableState<*>,
) : () -> Any? {

    /**
     * Each call runs the target anew and returns its result as Any?.
     */
    override fun invoke(): Any? {
        // The argument order must match the target's parameters. Several of them share one type,
        // so a wrong order compiles silently.
        return lambdaPictureInPictureControls89(mutableState, livePlayerViewModel, xtLiveStream, flag, mutableState2, mutableIntState, mutableState3, mutableIntState2, mutableIntState3, mutableState4, mutableLongState, mutableIntState4, mutableState5, mutableState6, mutableState7, appGraph, coroutineScope, mutableState8)
    }
}
