package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph

/**
 * Resolve one account key to its display name, or null when the account is gone.
 */
internal suspend fun resolveHiddenName(graph: AppGraph, key: String): String? =
    graph.accounts.findXtream(key)?.displayName
        ?: graph.accounts.findCloudTv(key)?.displayName
