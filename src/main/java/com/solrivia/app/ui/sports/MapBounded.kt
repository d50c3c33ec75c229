package com.solrivia.app.ui.sports

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/** Map every item through [f], at most [parallelism] running at a time; results in input order. */
internal suspend fun <T, R> List<T>.mapBounded(
    parallelism: Int,
    f: suspend (T) -> R,
): List<R> = coroutineScope {
    // Semaphore rejects a parallelism below 1.
    val sem = Semaphore(parallelism)
    // One failure cancels the others and is rethrown.
    map { async { mapBoundedItem(sem, f, it) } }.awaitAll()
}
