/*
 * Removes the given observer from the lifecycle when the Compose effect is disposed, so it gets no
 * more events after leaving composition.
 */
package com.solrivia.app.ui.details

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class SeriesScreenLifecycleDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose(){ lifecycle.removeObserver(observer) }
}
