/*
 * Captures a large set of screen values (view model, context, app graph, coroutine scope, an
 * activity result launcher, and state for sleep timer, EPG fonts and colours, picture-in-picture
 * and menus) and exposes them as a callable that takes one Int. Each call passes all thirty-three
 * captured values to screenLambda43, with the caller's Int last. Plain captured values such as
 * navBarPx, visualizer and text are fixed at construction, so a change needs a new instance. State
 * holders stay shared, so screenLambda43 sees their current contents on each call.
 */
package com.solrivia.app.ui.live

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solrivia.app.AppGraph
import kotlinx.coroutines.CoroutineScope

/**
 * navBarPx is nullable and is passed through unchanged, so a null here reaches screenLambda43 as
 * null. The launcher is passed by reference, so any result it delivers goes to whatever callback
 * it was registered with.
 */
class LivePlayerScreenLambda43(
  val navBarPx: Int?,
  val model: LivePlayerViewModel,
  val upcoming: MutableState<*>,
  val systemStart: MutableState<*>,
  val isAdult1: MutableState<*>,
  val toolbarSyncDisplay: MutableState<*>,
  val trackMenuShown: MutableState<*>,
  val restartMenuShown: MutableIntState,
  val visualMode: MutableState<*>,
  val selectedIndex: MutableIntState,
  val showRestart: MutableIntState,
  val visualizer: Boolean,
  val context: Context,
  val graph: AppGraph,
  val text: String,
  val source: State<*>,
  val scope: CoroutineScope,
  val onZap: MutableState<*>,
  val showInfo: State<*>,
  val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
  val sleepMinutes: MutableIntState,
  val sleepRemainingMs: MutableIntState,
  val sleepChip2: MutableState<*>,
  val keyDebugEnabled: MutableState<*>,
  val tvMetaFont: MutableState<*>,
  val tvSmBodyFont: MutableIntState,
  val controllerState: MutableState<*>,
  val epgOverlayFont: State<*>,
  val epgFontFamily: MutableIntState,
  val pipSupported: MutableState<*>,
  val epgFutureListState: MutableLongState,
  val epgFocusedColor: MutableIntState,
  val epgVisibleListState: MutableState<*>,
) : (Int) -> kotlin.Any? {
  /**
   * The Int comes from whoever calls the callable and is the only argument that can differ between
   * calls; it is always the final parameter of screenLambda43.
   */
  override fun invoke(value: Int): kotlin.Any? = screenLambda43(
      navBarPx, 
      model, 
      upcoming, 
      systemStart, 
      isAdult1, 
      toolbarSyncDisplay, 
      trackMenuShown, 
      restartMenuShown, 
      visualMode, 
      selectedIndex, 
      showRestart, 
      visualizer, 
      context, 
      graph, 
      text, 
      source, 
      scope, 
      onZap, 
      showInfo, 
      launcher, 
      sleepMinutes, 
      sleepRemainingMs, 
      sleepChip2, 
      keyDebugEnabled, 
      tvMetaFont, 
      tvSmBodyFont, 
      controllerState, 
      epgOverlayFont, 
      epgFontFamily, 
      pipSupported, 
      epgFutureListState, 
      epgFocusedColor, 
      epgVisibleListState, 
      value
      )
}
