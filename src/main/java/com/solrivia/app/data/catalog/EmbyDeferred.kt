package com.solrivia.app.data.catalog

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf

/** The Emby rows, with any failure captured in the returned [Outcome]. */
suspend fun SourcesRegistry.embyDeferred(): Outcome<List<ContentRow>> = outcomeOf { embyRows() }
