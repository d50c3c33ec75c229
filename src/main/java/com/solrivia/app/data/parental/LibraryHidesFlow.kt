package com.solrivia.app.data.parental

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The hidden VOD/series category refs, decoded per section. Each key has its own
 * runCatching decode: a corrupt vod blob must not wipe hidden series cats too.
 */
class LibraryHidesFlow(
    private val upstream: Flow<Preferences>,
    private val store: ParentalControlsStore
) : Flow<LibraryHides> {

    /**
     * Each collection subscribes to upstream anew and maps every Preferences snapshot to one
     * LibraryHides value.
     */
    override suspend fun collect(collector: FlowCollector<LibraryHides>) {
        upstream.collect(LibraryHidesCollector(collector, store))
    }
}
