package com.solrivia.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.solrivia.app.AppGraph

@Composable
fun rememberParentalGate(graph: AppGraph): ParentalGate {
    val scope = rememberCoroutineScope()
    // Rebuilt only when graph or scope changes; recomposition otherwise reuses one gate.
    return remember(graph, scope) { ParentalGate(graph, scope) }
}
