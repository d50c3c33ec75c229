package com.solrivia.app.ui.sports

import com.solrivia.app.data.live.LiveSource

/**
 * The account's live source, resolved from [SportsViewModel.graph] on every call rather than
 * cached on the ViewModel.
 */
internal suspend fun SportsViewModel.loadLiveSource(): LiveSource =
    graph.liveSourceFor(accountKey)
