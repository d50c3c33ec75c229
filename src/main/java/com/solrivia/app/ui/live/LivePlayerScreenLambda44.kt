/*
 * Captures navigation, the view model, adult-access and countdown state, clock and zap timing, and
 * sleep-timer state, and exposes them as a callable that takes a nullable Int. Each call passes
 * the sixteen captured values to screenLambda44, followed by that Int.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/**
 * Some holders have specific types (Boolean, String, Long?) and some are star-projected, so only
 * the typed ones are checked against their use here.
 */
class LivePlayerScreenLambda44(
  val position1: MutableIntState,
  val controller: NavController,
  val text: String,
  val model: LivePlayerViewModel,
  val isAdult1: MutableState<Boolean>,
  val adultAccess: MutableState<String>,
  val countdownSec: MutableIntState,
  val tokenRemainingMs: MutableState<Int>,
  val nowMs: MutableIntState,
  val systemStart: MutableIntState,
  val toolbarSyncDisplay: MutableState<String>,
  val lastZapMs: MutableLongState,
  val showSleepTimer: MutableIntState,
  val sleepMinutes: MutableState<Long?>,
  val sleepUntilMs: MutableState<*>,
  val sleepRemainingMs: MutableState<*>,
) : (Int?) -> kotlin.Any? {
  /**
   * A null argument is passed on as null; handling it is left to screenLambda44.
   */
  override fun invoke(value: Int?): kotlin.Any? = screenLambda44(
      position1, 
      controller, 
      text, 
      model, 
      isAdult1, 
      adultAccess, 
      countdownSec, 
      tokenRemainingMs, 
      nowMs, 
      systemStart, 
      toolbarSyncDisplay, 
      lastZapMs, 
      showSleepTimer, 
      sleepMinutes, 
      sleepUntilMs, 
      sleepRemainingMs, 
      value
      )
}
