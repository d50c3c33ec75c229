/*
 * Defers a call to lambdaLiveControlsBar92 until invoked. It keeps the view model, stream, EPG
 * program, one state, an Android Context and an activity result launcher.
 */
package com.solrivia.app.ui.live

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream

// Holds the captured values and forwards them to lambdaLiveControlsBar92 when invoked.
class LivePlayerScreenLambda92(
    val livePlayerViewModel: LivePlayerViewModel,
    val xtLiveStream: XtLiveStream,
    val epgProgram: EpgProgram,
    val mutableState: MutableState<*>,
    val context: Context,
    val managedActivityResultLauncher: ManagedActivityResultLauncher<*, *>,
) : () -> Any? {

    override fun invoke(): Any? {
        // The result is returned unchanged as Any?. The Context stays reachable as long as this
        // object is.
        return lambdaLiveControlsBar92(livePlayerViewModel, xtLiveStream, epgProgram, mutableState, context, managedActivityResultLauncher)
    }
}
