package com.solrivia.app.ui.library

import kotlinx.coroutines.flow.FlowCollector

/** Errors on the Xtream genre flow are swallowed without emitting anything. */
private suspend fun FlowCollector<List<String>>.onXtRailError(e: Throwable) {
}
