package com.solrivia.app.data.catalog

/** The rows of the connected Emby source, as built by [EmbySource.rows]. */
suspend fun SourcesRegistry.embyRows(): List<ContentRow> = embySource.rows()
