/*
 * Collects adult-lock and PIN state, picture mode and crop settings, EPG display and filter state,
 * navigation history and overlay visibility, together with the view model, engine host, caption
 * preferences, scope, context, graph and an activity result launcher, and exposes all forty-three
 * as a no-argument callable that passes them to screenLambda58. Plain values
 * (pictureModePreference, text, supportsSoftwareScale) are fixed at construction, while the
 * holders stay shared.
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
import com.solrivia.app.playback.CaptionPrefs
import com.solrivia.app.playback.PictureMode
import com.solrivia.app.playback.engine.LiveEngineHost
import kotlinx.coroutines.CoroutineScope

/**
 * Read-only State fields such as pendingFocusId, availableModes and containerWidthPx can be read
 * here but not assigned, while the MutableState fields can be changed by screenLambda58.
 * availableModes and cropRatioPref hold a nullable float range, so a null value is passed on as
 * null. The Boolean and Int holders share types with their neighbours, so changing the order of
 * these fields risks wiring the wrong state without any compile error.
 */
class LivePlayerScreenLambda58(
  val isAdultCategory: MutableState<Boolean>,
  val model: LivePlayerViewModel,
  val pendingFocusId: State<String?>,
  val isAdult1: MutableState<Boolean>,
  val adultAccess: MutableState<String>,
  val showAdultPinPrompt: MutableState<Boolean>,
  val adultPinError: MutableState<String?>,
  val position1: MutableIntState,
  val host: LiveEngineHost,
  val prefs: CaptionPrefs,
  val scope: CoroutineScope,
  val induceErrorArmed: MutableIntState,
  val showRestart: MutableState<Int>,
  val trackMenuShown: MutableState<Int>,
  val graph: AppGraph,
  val pictureModePreference: PictureMode,
  val text: String,
  val availableModes: State<ClosedFloatingPointRange<Float>?>,
  val supportsSoftwareScale: Boolean,
  val context: Context,
  val cropRatioPref: MutableState<ClosedFloatingPointRange<Float>?>,
  val containerWidthPx: State<Float>,
  val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
  val onZap: MutableState<*>,
  val showInfo: MutableIntState,
  val epgDisplaySettings: MutableIntState,
  val epgColorsUnified: MutableState<Boolean>,
  val epgColorOverride: MutableIntState,
  val epgCurrentTextColor: MutableState<*>,
  val epgShowCategoryColor: MutableState<*>,
  val epgDetailsShown: MutableIntState,
  val epgDetailsShown2: MutableState<*>,
  val epgCategoryFilter: MutableState<*>,
  val epgDetailsShown3: MutableIntState,
  val epgCategoryFilterOnce: MutableState<Boolean>,
  val epgCategoryFilterFavorites: MutableIntState,
  val recentExpanded: MutableState<*>,
  val openGroupHeaderIndex: MutableLongState,
  val backEscHint: MutableIntState,
  val pendingSelection: MutableState<*>,
  val overlayShown: MutableState<*>,
  val menuShown: MutableState<*>,
  val dialogShown: MutableState<*>,
) : () -> kotlin.Any? {
  // Each call passes the captured values in exactly the order of screenLambda58's parameters;
  // since no argument comes from the caller, every call uses the same references and sees whatever
  // those holders contain at that moment.
  override fun invoke(): kotlin.Any? = screenLambda58(
      isAdultCategory, 
      model, 
      pendingFocusId, 
      isAdult1, 
      adultAccess, 
      showAdultPinPrompt, 
      adultPinError, 
      position1, 
      host, 
      prefs, 
      scope, 
      induceErrorArmed, 
      showRestart, 
      trackMenuShown, 
      graph, 
      pictureModePreference, 
      text, 
      availableModes, 
      supportsSoftwareScale, 
      context, 
      cropRatioPref, 
      containerWidthPx, 
      launcher, 
      onZap, 
      showInfo, 
      epgDisplaySettings, 
      epgColorsUnified, 
      epgColorOverride, 
      epgCurrentTextColor, 
      epgShowCategoryColor, 
      epgDetailsShown, 
      epgDetailsShown2, 
      epgCategoryFilter, 
      epgDetailsShown3, 
      epgCategoryFilterOnce, 
      epgCategoryFilterFavorites, 
      recentExpanded, 
      openGroupHeaderIndex, 
      backEscHint, 
      pendingSelection, 
      overlayShown, 
      menuShown, 
      dialogShown
      )
}
