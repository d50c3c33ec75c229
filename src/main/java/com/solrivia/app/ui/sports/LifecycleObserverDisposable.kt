/*
 * Cleans up when the effect leaves composition: it unregisters the observer from the owner's
 * lifecycle, then marks the view model inactive.
 */
package com.solrivia.app.ui.sports

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer:
        LifecycleEventObserver,
    private val vm: SportsViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(
            observer,
        )
        vm.active = false
    }
}
