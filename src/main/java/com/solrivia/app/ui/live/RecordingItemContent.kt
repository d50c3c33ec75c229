/*
 * Renders one entry of a lazy recordings list per call, turning a RecHeader into a SectionHeader
 * and a RecItem into a RecordingRow. For rows it keeps a RecordingPlayAction in the composer's
 * remembered slots. On mobile, when the view model allows management, it also keeps a
 * RecordingConfirmAction, and both are rebuilt only when their inputs change. Both callbacks write
 * the shared focus index, and the confirm action also raises the shared confirmDelete flag. Every
 * startReplaceGroup is matched by an endReplaceGroup on each path, including the throwing one.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavController

import kotlin.NoWhenBranchMatchedException

internal class RecordingItemContent(
    private val items: List<RecDisplay>,
    private val isMobile: Boolean,
    private val vm: RecordingsViewModel,
    private val nav: NavController,
    private val focus: MutableIntState,
    private val confirmDelete: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        idx: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // When neither of the values 2 or 4 is set in changed, the caller gave no state for scope,
        // so the composer compares it: 4 marks it changed and 2 unchanged.
        if ((changed and 6) == 0) dirty = dirty or if (composer.changed(scope)) 4 else 2
        // The same applies to idx with 32 and 16; for example, changed 0 with an unchanged index
        // adds 16.
        if ((changed and 48) == 0) dirty = dirty or if (composer.changed(idx)) 32 else 16
        // The body may be skipped only when dirty masked with 147 equals exactly 146.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            composer.startReplaceGroup(-1424962776)
            when (val d = items[idx]) {
                is RecHeader -> {
                    composer.startReplaceGroup(231128844)
                    SectionHeader(d.title, composer, 0)
                    composer.endReplaceGroup()
                }
                is RecItem -> {
                    composer.startReplaceGroup(231132309)
                    val rec = d.rec
                    val focused = idx == focus.intValue
                    val isScheduled = d.scheduled
                    val isMobile2 = this.isMobile
                    composer.startReplaceGroup(231152229)
                    // The index counts as changed if 32 is flagged, or if its state is unknown and
                    // the composer sees a new value; with dirty 18, 16 xor 48 gives 32, which is
                    // not above 32, and 18 and 48 gives 16, so the result is false.
                    val indexChanged = (dirty and 112).xor(48) > 32 &&
                        composer.changed(idx) || (dirty and 48) == 32
                    // The non-short-circuit or runs every check on each pass.
                    val playInvalid = indexChanged or
                        composer.changedInstance(d) or
                        composer.changedInstance(vm) or
                        composer.changedInstance(nav)
                    var playValue = composer.rememberedValue()
                    // Empty means nothing is stored yet, as on first composition.
                    if (playInvalid || playValue === Composer.Companion.Empty) {
                        playValue = RecordingPlayAction(idx, d, vm, nav, focus).also { composer.updateRememberedValue(it) }
                    }
                    val onP: Function0<Unit> = playValue as Function0<Unit>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(231159585)
                    // Unless both conditions hold, the row gets a null delete callback.
                    val onDel: Function0<Unit>? = if (isMobile2 && vm.canManage) {
                        composer.startReplaceGroup(231161689)
                        val confirmInvalid = (dirty and 112).xor(48) > 32 &&
                            composer.changed(idx) || (dirty and 48) == 32
                        var confirmValue = composer.rememberedValue()
                        if (confirmInvalid || confirmValue === Composer.Companion.Empty) {
                            // Rebuilding this action depends only on the index test.
                            confirmValue = RecordingConfirmAction(idx, focus, confirmDelete).also { composer.updateRememberedValue(it) }
                        }
                        val confirmAction = confirmValue as Function0<Unit>
                        composer.endReplaceGroup()
                        confirmAction
                    } else null
                    composer.endReplaceGroup()
                    RecordingRow(rec, focused, isScheduled, isMobile2, onP, onDel, composer, 0)
                    composer.endReplaceGroup()
                }
                else -> {
                    composer.startReplaceGroup(231128123)
                    composer.endReplaceGroup()
                    // Any other RecDisplay subtype ends here with an exception.
                    throw NoWhenBranchMatchedException()
                }
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
