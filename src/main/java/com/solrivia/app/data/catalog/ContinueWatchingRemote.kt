package com.solrivia.app.data.catalog

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf

/** Any failure surfaces as an empty list: a continue shelf with no reachable
 *  server simply renders nothing. */
internal suspend fun SourcesRegistry.continueWatchingRemote(clearedAt: Long): List<ContentItem> =
    when (val outcome = outcomeOf { continueWatchingItems(clearedAt) }) {
        is Outcome.Ok -> outcome.value
        is Outcome.Err -> emptyList()
    }
