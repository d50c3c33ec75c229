/*
 * Delays a call to lambdaPanels98, keeping the view model, stream, EPG program, two states and one
 * int state.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream

// Holds the captured values and forwards them to lambdaPanels98 when invoked.
class LivePlayerScreenLambda98(
    val livePlayerViewModel: LivePlayerViewModel,
    val xtLiveStream: XtLiveStream,
    val epgProgram: EpgProgram,
    val mutableState: MutableState<*>,
    val mutableState2: MutableState<*>,
    val mutableIntState: MutableIntState,
) : () -> Any? {

    override fun invoke(): Any? {
        // The states are passed as shared objects, so the target sees their current values each
        // time it is invoked.
        return lambdaPanels98(livePlayerViewModel, xtLiveStream, epgProgram, mutableState, mutableState2, mutableIntState)
    }
}
