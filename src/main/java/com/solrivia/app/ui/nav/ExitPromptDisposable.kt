/*
 * Clears the app graph's exit-prompt flag when the owning Compose effect is disposed.
 */
package com.solrivia.app.ui.nav

import androidx.compose.runtime.DisposableEffectResult
import com.solrivia.app.AppGraph

class ExitPromptDisposable(private val graph: AppGraph) : DisposableEffectResult {
    override fun dispose() {
        graph.exitPromptOpen.value = false
    }
}
