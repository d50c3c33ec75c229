package com.solrivia.app.ui.library

import kotlinx.coroutines.flow.FlowCollector

// Rail failures are swallowed so they don't propagate out of collect {}.
internal fun ignoreXtRailError(
    collector: FlowCollector<List<RailEntry>>,
    cause: Throwable,
) {
}
