/*
 * Returns null if the model has no source; otherwise refreshes its streams and returns Unit.
 */
package com.solrivia.app.ui.live

suspend fun reloadCellStreams(model: MultiviewViewModel): Unit? {
    val source = model.source ?: return null
    source.refreshStreams()
    return Unit
}
