/*
 * Captures thirteen values in an object that can be called with a Compose Composer and an Int;
 * each call passes the captured values to screenLambda107, followed by the composer and then the
 * Int.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.Composer

class LivePlayerScreenLambda107(
  val model: LivePlayerViewModel,
  val onEnter2: (String) -> Unit,
  val time: Long,
  val index: Int,
  val inlineEpgReady: Int,
  val epgPanelExpanded: Int,
  val epgPanelFullscreen: Boolean,
  val selection: Int?,
  val otherTime: Long,
  val onSelect: (Any?) -> Unit,
  val changeCategory: (Any?) -> Unit,
  val changed: Int,
  val defaults: Int,
) : (Composer, Int) -> kotlin.Any? {
  /**
   * Keep this argument order identical to screenLambda107's parameters; time and otherTime are
   * both Long and five captured values are Int, so swapping two of them would still compile but
   * would pass the wrong value.
   */
  override fun invoke(composer: Composer, force: Int): kotlin.Any? = screenLambda107(
      model, 
      onEnter2, 
      time, 
      index, 
      inlineEpgReady, 
      epgPanelExpanded, 
      epgPanelFullscreen, 
      selection, 
      otherTime, 
      onSelect, 
      changeCategory, 
      changed, 
      defaults, 
      composer, 
      force
      )
}
