/*
 * Asks the model's graph for the live source of its account.
 */
package com.solrivia.app.ui.live

suspend fun loadLiveSource(model: MultiviewViewModel) = model.graph.liveSourceFor(model.accountKey)
