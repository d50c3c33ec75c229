/*
 * Wraps the views lookup so that a failure comes back as an Outcome value.
 */
package com.solrivia.app.data.catalog

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.emby.EmbyItem

internal suspend fun SourcesRegistry.viewsResult(): Outcome<List<EmbyItem>> = outcomeOf {
    viewsLookup()
}
