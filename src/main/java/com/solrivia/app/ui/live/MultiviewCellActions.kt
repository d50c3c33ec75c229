package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.solrivia.app.playback.CaptionPrefs

/**
 * Whether the focused tile's captions are on: its own choice, else the live player's caption
 * preference.
 */
internal fun tileCaptionsOn(vm: MultiviewViewModel, liveCaptionPrefs: State<CaptionPrefs>, index: Int): Boolean =
    vm.cells.getOrNull(index)?.captions ?: liveCaptionPrefs.value.enabled

/** Turns the captions of tile [index] the other way; an empty tile has none to toggle. */
internal fun toggleTileCaptions(vm: MultiviewViewModel, liveCaptionPrefs: State<CaptionPrefs>, index: Int) {
    if (vm.cells.getOrNull(index)?.channel == null) return
    vm.setCellCaptions(index, !tileCaptionsOn(vm, liveCaptionPrefs, index))
}

/**
 * The cell menu of the focused tile, as (label, action) pairs; each action closes the menu. The
 * captions entry is offered only once the tile's stream disclosed a text track
 * ([cellTracksNonce] is read so the list follows track changes).
 */
internal fun buildCellActions(
    vm: MultiviewViewModel,
    cellTracksNonce: SnapshotStateList<Int>,
    cellMenuVisible: MutableState<Boolean>,
    players: List<ExoPlayer>,
    liveCaptionPrefs: State<CaptionPrefs>,
): List<Pair<String, () -> Unit>> {
    val index = vm.focused
    val cell = vm.cells.getOrNull(index) ?: return emptyList()
    fun action(label: String, run: () -> Unit): Pair<String, () -> Unit> = label to {
        cellMenuVisible.value = false
        run()
    }
    val out = ArrayList<Pair<String, () -> Unit>>()
    out += action(if (cell.channel == null) "Pick channel" else "Change channel") { vm.openPicker(index) }
    if (cell.channel != null) {
        if (cell.status == CellStatus.PLAYING) out += action("Full screen") { vm.enterFullscreen(index) }
        out += action("Reload") { vm.reloadCell(index) }
        cellTracksNonce.getOrNull(index)
        val hasText = players.getOrNull(index)?.currentTracks?.groups?.any { it.type == C.TRACK_TYPE_TEXT } == true
        if (hasText) {
            out += action(if (tileCaptionsOn(vm, liveCaptionPrefs, index)) "Captions off" else "Captions on") {
                toggleTileCaptions(vm, liveCaptionPrefs, index)
            }
        }
        out += action("Remove channel") { vm.clearCell(index) }
    }
    out += action("Change layout") { vm.openLayoutSelection() }
    return out
}
