package com.solrivia.app.ui.live

/** Refreshes the catalog archive with the model's default options. */
internal class CatalogArchiveRefresh(private val model: LivePlayerViewModel) {
    /**
     * Any failure from refreshCatalogArchive propagates to the caller of run.
     */
    suspend fun run() = model.refreshCatalogArchive()
}
