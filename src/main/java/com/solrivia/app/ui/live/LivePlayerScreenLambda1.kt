/*
 * Bundles caption preferences, the live engine host, a coroutine scope, the view model, the app
 * graph and four pieces of menu state into a no-argument callable; each call passes all nine
 * captured values, in a fixed order, to screenLambda1 and returns its result.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solrivia.app.AppGraph
import com.solrivia.app.playback.CaptionPrefs
import com.solrivia.app.playback.engine.LiveEngineHost
import kotlinx.coroutines.CoroutineScope

/**
 * Fields are fixed when the object is built, but the state holders are object references, so a
 * write through any of them is seen by every other holder of the same state object.
 */
class LivePlayerScreenLambda1(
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
  override fun invoke(): kotlin.Any? = screenLambda1(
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
