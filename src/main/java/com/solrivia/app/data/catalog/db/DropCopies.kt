/*
 * Drops each listed copy in turn; a failure is logged as a warning and does not stop the remaining
 * drops.
 */
package com.solrivia.app.data.catalog.db

import android.util.Log

private class DropCopies(
    private val copies: List<Long>,
    private val repository: GuideRepository,
) {
    suspend operator fun invoke() {
        for (copyId in copies) {
            runCatching { repository.dropCopyBlocking(copyId) }
                .onFailure { Log.w("GuideRepository", "guide copy cleanup failed", it) }
        }
    }
}
