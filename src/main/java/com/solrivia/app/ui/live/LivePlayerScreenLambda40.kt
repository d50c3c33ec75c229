/*
 * Holds the navigation controller, view model, engine host and sixteen screen state holders, and
 * exposes them as a no-argument callable that passes all nineteen values to screenLambda40. Most
 * holders are typed MutableState<*>: through a star projection the value can be read only as Any?
 * and cannot be assigned, so the element types are set where the holders are created and used, not
 * here. Int and Long state uses the primitive MutableIntState and MutableLongState holders.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.solrivia.app.playback.engine.LiveEngineHost

/**
 * Because of the star-projected types, this constructor accepts a holder of any element type, and
 * a mismatch only appears where the value is used.
 */
class LivePlayerScreenLambda40(
  val controller: NavController,
  val model: LivePlayerViewModel,
  val upcoming: MutableState<*>,
  val tvBodyFont: MutableState<*>,
  val systemStart: MutableState<*>,
  val isAdult1: MutableState<*>,
  val toolbarSyncDisplay: MutableState<*>,
  val trackMenuShown: MutableState<*>,
  val restartMenuShown: MutableState<*>,
  val host: LiveEngineHost,
  val showRestart: MutableState<*>,
  val resolution: MutableState<*>,
  val xtMenuEntries: MutableIntState,
  val epgMenuFor: MutableState<*>,
  val xtTopOffsetY: MutableIntState,
  val selectedIndex: MutableIntState,
  val recentExpanded: MutableState<*>,
  val openGroupHeaderIndex: MutableLongState,
  val backEscHint: MutableIntState,
) : () -> kotlin.Any? {
  /**
   * Every call reads the fields anew, so it passes the current contents of the shared holders, not
   * their values at construction.
   */
  override fun invoke(): kotlin.Any? = screenLambda40(
      controller, 
      model, 
      upcoming, 
      tvBodyFont, 
      systemStart, 
      isAdult1, 
      toolbarSyncDisplay, 
      trackMenuShown, 
      restartMenuShown, 
      host, 
      showRestart, 
      resolution, 
      xtMenuEntries, 
      epgMenuFor, 
      xtTopOffsetY, 
      selectedIndex, 
      recentExpanded, 
      openGroupHeaderIndex, 
      backEscHint
      )
}
