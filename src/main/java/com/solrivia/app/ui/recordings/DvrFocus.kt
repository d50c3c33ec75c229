package com.solrivia.app.ui.recordings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solrivia.app.data.recordings.RecordingManager

/** Focus is a list position, so the highlight follows the index rather than a row. */
internal fun setFocus(focusState: MutableIntState, index: Int) {
    focusState.intValue = index
}

/**
 * Moves focus by [delta] to the next row that isn't a header; when none lies that way, focus
 * stays where it is.
 */
internal fun moveFocus(display: List<DvrRow>, focusState: MutableIntState, delta: Int) {
    var i = focusState.intValue
    do {
        i += delta
        if (i < 0 || i >= display.size) return
    } while (display[i] is DvrHeader)
    focusState.intValue = i
}

internal fun readConfirm(confirmState: MutableState<Confirm?>): Confirm? = confirmState.value

internal fun writeConfirm(confirmState: MutableState<Confirm?>, confirm: Confirm?) {
    confirmState.value = confirm
}

/**
 * Opens the confirmation that fits [row]: stop for a running recording, cancel for a scheduled
 * one, delete for a finished one. Headers and no row leave it as it is.
 */
internal fun askAbout(confirmState: MutableState<Confirm?>, row: DvrRow?) {
    confirmState.value = when (row) {
        is DvrActive -> Confirm(ConfirmKind.STOP, row.active.id, row.active.meta.value.title)
        is DvrUpcoming -> Confirm(ConfirmKind.CANCEL, row.schedule.id, row.schedule.title)
        is DvrItem -> Confirm(ConfirmKind.DELETE, row.meta.fileName, row.meta.title)
        else -> return
    }
}

/**
 * Carries out a confirmed action. The target is looked up again at this moment, so a recording
 * that ended or a row that went away meanwhile is left alone.
 */
internal fun runConfirmed(
    vm: DvrViewModel,
    activeState: State<List<RecordingManager.Active>>,
    confirm: Confirm,
) {
    when (confirm.kind) {
        ConfirmKind.STOP -> activeState.value.firstOrNull { it.id == confirm.targetId }?.let { vm.stop(it) }
        ConfirmKind.DELETE -> vm.items.firstOrNull { it.fileName == confirm.targetId }?.let { vm.delete(it) }
        ConfirmKind.CANCEL -> vm.cancelSchedule(confirm.targetId)
    }
}
