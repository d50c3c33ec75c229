package com.solrivia.app.ui.settings

import androidx.compose.runtime.State
import com.solrivia.app.AppGraph

/** Whether scramble-the-number-pad is on — read off the observed flag. */
internal fun isScramblePadOn(scramblePad: State<Boolean>): Boolean = scramblePad.value

/** Flips the scramble-the-number-pad setting. */
suspend fun toggleScramblePad(graph: AppGraph, scramblePad: State<Boolean>) {
    // Writes the inverse of the last observed value, so true is stored as false and false as true.
    graph.parental.setScramblePad(!isScramblePadOn(scramblePad))
}
