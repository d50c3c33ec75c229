package com.solrivia.app.data.catalog

/** The Continue Watching row; Emby entries are included only when Emby is both configured and
 * reachable. */
suspend fun SourcesRegistry.continueDeferred(
    embyConfigured: Boolean,
    embyReachable: Boolean,
): ContentRow? = continueWatchingRow(embyConfigured && embyReachable)
