package com.solrivia.app.ui.setup

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.provider.PairXtream

/** A bundled portal's Xtream pair, checked against the Xtream server with its credentials. */
private suspend fun SetupViewModel.pairXtreamVerify(entry: PairXtream): XtreamAccount =
    graph.xtream.verify(entry.server, entry.username, entry.password)
