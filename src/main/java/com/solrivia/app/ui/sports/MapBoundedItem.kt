package com.solrivia.app.ui.sports

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Runs [f] on [item] while holding a permit of [sem]. */
internal suspend fun <T, R> mapBoundedItem(sem: Semaphore, f: suspend (T) -> R, item: T): R {
    // The permit is released even if f throws or is cancelled.
    return sem.withPermit { f(item) }
}
