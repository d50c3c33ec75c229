/*
 * Captures one live stream, its category list and about twenty display flags and sizes, plus two
 * callbacks, and exposes them as a callable taking a Compose Composer and an Int. Each call passes
 * all twenty-six captured values to screenLambda5, followed by the composer and the Int. Apart
 * from the list, the set and the callbacks, every captured value is a plain Boolean, Int, Long or
 * Float, so each one is fixed at construction, and showing a changed value needs a new instance.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.Composer
import com.solrivia.app.data.xtream.XtLiveStream

/**
 * Many neighbouring parameters share a type (nine Booleans in a row from rebufferingInline to
 * bgImageFramAspectRation, two Long delays, two Floats, several Ints), so this field order and the
 * call order below must match screenLambda5 exactly. mutedIds is a read-only Set<String>, so this
 * object cannot add or remove ids.
 */
class LivePlayerScreenLambda5(
  val stream: XtLiveStream,
  val category: List<*>,
  val highlightedIdx: Boolean,
  val changeCategory: Boolean,
  val cleanupDelayMs: Long,
  val isAdult2: Boolean,
  val lockMasterOnWithoutPin: Boolean,
  val tvMetaFont: Int,
  val enabled: Boolean,
  val rebufferingInline: Boolean,
  val rebufferingMsg: Boolean,
  val statusMsg: Boolean,
  val dismiss2: Boolean,
  val mutedIds: Set<String>,
  val showPlaybackMute: Boolean,
  val xtCleanSkipMs: Long,
  val xtlivePollTick: Float,
  val xtRecapContentWidthDp: Float,
  val channelSearching: Int,
  val bgImageFramAspectRation: Boolean,
  val recapImage: () -> Unit,
  val onAction: () -> Unit,
  val changed: Int,
  val changed1: Int,
  val changed2: Int,
  val defaults: Int,
) : (Composer, Int) -> kotlin.Any? {
  /**
   * The composer and the Int are the only arguments supplied per call, and they are always passed
   * after all the captured fields.
   */
  override fun invoke(composer: Composer, force: Int): kotlin.Any? = screenLambda5(
      stream, 
      category, 
      highlightedIdx, 
      changeCategory, 
      cleanupDelayMs, 
      isAdult2, 
      lockMasterOnWithoutPin, 
      tvMetaFont, 
      enabled, 
      rebufferingInline, 
      rebufferingMsg, 
      statusMsg, 
      dismiss2, 
      mutedIds, 
      showPlaybackMute, 
      xtCleanSkipMs, 
      xtlivePollTick, 
      xtRecapContentWidthDp, 
      channelSearching, 
      bgImageFramAspectRation, 
      recapImage, 
      onAction, 
      changed, 
      changed1, 
      changed2, 
      defaults, 
      composer, 
      force
      )
}
