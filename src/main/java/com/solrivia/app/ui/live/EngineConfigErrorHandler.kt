package com.solrivia.app.ui.live

import com.solrivia.app.data.engine.EngineConfig
import kotlinx.coroutines.flow.FlowCollector

/**
 * The `.catch { ... }` handler from [LivePlayerViewModel]'s engine-settings
 * subscription: on an error it emits the default [EngineConfig].
 */
internal object EngineConfigErrorHandler {
    /**
     * The error is neither rethrown nor logged; collectors receive default settings instead.
     */
    suspend fun handle(
        collector: FlowCollector<EngineConfig>,
        e: Throwable,
    ) {
        collector.emit(EngineConfig())
    }
}
