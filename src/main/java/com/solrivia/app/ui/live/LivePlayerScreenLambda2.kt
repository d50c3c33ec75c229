/*
 * Works like the screenLambda1 callable, but a CaptionTrack comes first among the captured values;
 * calling it with no arguments passes that track, the caption preferences, the engine host, the
 * scope, the view model, the graph and the shared menu-state holders to screenLambda2 and returns
 * the result.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solrivia.app.AppGraph
import com.solrivia.app.playback.CaptionPrefs
import com.solrivia.app.playback.CaptionTrack
import com.solrivia.app.playback.engine.LiveEngineHost
import kotlinx.coroutines.CoroutineScope

class LivePlayerScreenLambda2(
  val track: CaptionTrack,
  val prefs: CaptionPrefs,
  val host: LiveEngineHost,
  val scope: CoroutineScope,
  val model: LivePlayerViewModel,
  val showRestart: MutableIntState,
  val trackMenuShown: MutableState<Int>,
  val restartMenuShown: MutableState<Int>,
  val graph: AppGraph,
  val epgMenuFor: MutableState<Int>,
) : () -> kotlin.Any? {
  /**
   * The track is bound once at construction, so every call passes that same track; a different
   * track needs a new instance.
   */
  override fun invoke(): kotlin.Any? = screenLambda2(
      track, 
      prefs, 
      host, 
      scope, 
      model, 
      showRestart, 
      trackMenuShown, 
      restartMenuShown, 
      graph, 
      epgMenuFor
      )
}
