/*
 * Bundles an engine host, a float callback, two boolean states and a navigation controller so that
 * a no-argument call forwards them all to playbackScreenLambda10.
 */
package com.solrivia.app.playback

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.solrivia.app.playback.engine.VodEngineHost

internal class PlaybackScreenLambda10(val host: VodEngineHost, val callback: Function1<@ParameterName(name = "value") Float, Unit>, val state: State<Boolean>, val navController: NavController, val mutableState: MutableState<Boolean>, ) : Function0<Unit> {
    override fun invoke() = playbackScreenLambda10(host, callback, state, navController, mutableState)
}
