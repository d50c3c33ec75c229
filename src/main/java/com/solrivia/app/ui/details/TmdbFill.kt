package com.solrivia.app.ui.details

import com.solrivia.app.data.meta.MetaClient
import com.solrivia.app.data.meta.MetaKind
import com.solrivia.app.data.meta.TmdbMeta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fills in missing metadata from [MetaClient].
 *
 * [start] cancels any lookup still running, then, only when [needed] is true
 * and there is a [title] or [tmdbId] to search by, looks the title up on the
 * given scope and passes the result to [onFound]. A null result or a failed
 * lookup is silently ignored.
 */
class TmdbFill(
    private val meta: MetaClient,
    private val scope: CoroutineScope,
) {
    private var job: Job? = null

    fun start(
        kind: MetaKind,
        tmdbId: Long?,
        title: String,
        yearHint: Int?,
        needed: Boolean,
        onFound: (TmdbMeta) -> Unit,
    ) {
        // Cancelling first means an earlier lookup is stopped even when this call launches
        // nothing.
        job?.cancel()
        if (!needed) return
        if (title.isBlank() && tmdbId == null) return
        job = scope.launch {
            // runCatching also catches CancellationException, so a cancelled lookup becomes null
            // and returns without calling onFound.
            val result = runCatching {
                meta.lookup(kind, tmdbId = tmdbId, rawTitle = title, yearHint = yearHint)
            }.getOrNull() ?: return@launch
            onFound(result)
        }
    }
}
