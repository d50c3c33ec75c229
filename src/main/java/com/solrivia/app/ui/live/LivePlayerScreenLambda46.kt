/*
 * Holds a list of group headers, the view model, the engine host, caption preferences, a coroutine
 * scope and several shared state holders, and exposes them as a no-argument callable that passes
 * all twelve values to screenLambda46.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solrivia.app.AppGraph
import com.solrivia.app.playback.CaptionPrefs
import com.solrivia.app.playback.engine.LiveEngineHost
import kotlinx.coroutines.CoroutineScope

/**
 * applyFontFamGroupHeaders is a read-only List<*>, so this object cannot change it; an empty list
 * is passed on unchanged.
 */
class LivePlayerScreenLambda46(
  val applyFontFamGroupHeaders: List<*>,
  val model: LivePlayerViewModel,
  val isAdult1: MutableState<Boolean>,
  val host: LiveEngineHost,
  val prefs: CaptionPrefs,
  val scope: CoroutineScope,
  val position1: MutableIntState,
  val showRestart: MutableState<Int>,
  val trackMenuShown: MutableState<Int>,
  val graph: AppGraph,
  val restartMenuShown: MutableState<Int>,
  val recentExpanded: MutableIntState,
) : () -> kotlin.Any? {
  /**
   * Order matches screenLambda46's parameters, and showRestart, trackMenuShown and
   * restartMenuShown share the type MutableState<Int>, so swapping any two would go undetected at
   * compile time.
   */
  override fun invoke(): kotlin.Any? = screenLambda46(
      applyFontFamGroupHeaders, 
      model, 
      isAdult1, 
      host, 
      prefs, 
      scope, 
      position1, 
      showRestart, 
      trackMenuShown, 
      graph, 
      restartMenuShown, 
      recentExpanded
      )
}
