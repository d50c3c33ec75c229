package com.solrivia.app.data.catalog

/** Asks [SourcesRegistry.hasArchive] about the account that [section] belongs to. */
internal suspend fun SourcesRegistry.catchupHasArchive(section: XtreamSection): Boolean {
    // Only accountKey matters, so sections of one account give the same answer.
    return hasArchive(section.accountKey)
}
