package com.solrivia.app.ui.sports

import com.solrivia.app.AppGraph
import com.solrivia.app.data.live.LiveSource

/** The live source for the view model's account. */
private suspend fun liveSourceFor(model: SportsViewModel): LiveSource =
    model.graph.liveSourceFor(model.accountKey)
