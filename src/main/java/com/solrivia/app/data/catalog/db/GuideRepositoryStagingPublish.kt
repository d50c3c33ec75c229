/*
 * Publishes a staged guide copy. Inside one Room transaction, it checks that the staging is still
 * current, that the account exists and that the write gate allows the write, then stores a sync
 * row pointing at this copy. A skipped or failing write discards the staging on the IO dispatcher.
 * On success, it closes the staging and removes it from the repository. It then ends any
 * provisional display, drops the previously recorded copy and returns a StoredGuide describing the
 * new one.
 */
package com.solrivia.app.data.catalog.db

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GuideRepository.Staging.publish(
    repository: GuideRepository,
    scope: String,
    windowToSec: Long,
    atSec: Long,
    summary: GuideRepository.Summary,
    mayWrite: suspend () -> Boolean,
    replaceNewer: Boolean,
    fetchedAt: Long,
    fromSec: Long
): StoredGuide? {
    var keep: Long? = null
    val toCopy: Long

    // Fails with IllegalStateException once closed is set, as after a successful publish.
    check(!closed) { "staging closed" }
    try {
        // Yields the copy id being replaced (0 when there was none), or null when the write is skipped.
        keep = repository.db.withTransaction<Long?> {
            if (!repository.stillCurrent(accountKey, fence)) {
                return@withTransaction null
            }
            if (!repository.accountExists(accountKey)) {
                return@withTransaction null
            }
            if (!mayWrite()) {
                return@withTransaction null
            }
            val syncEntity = repository.dao.sync(accountKey, origin)
            // Skips the write if a complete row for the same scope already holds a newer copy,
            // unless replaceNewer is set; for example, a stored copy 7 beats staged copy 5.
            if (!replaceNewer && syncEntity != null && syncEntity.scope == scope && syncEntity.complete
                    && syncEntity.copyId > copyId) {
                return@withTransaction null
            }
            repository.dao.putSync(EpgSyncEntity(
                accountKey,
                origin,
                scope,
                copyId,
                fetchedAt,
                atSec,
                fromSec,
                windowToSec,
                summary.lastStopSec,
                summary.count
            ))
            syncEntity?.copyId ?: 0L
        }
    } catch (e: Exception) {
        withContext(context = Dispatchers.IO, block = { discard() })
        // The failure is rethrown after discarding, so the caller still sees it.
        throw e
    }
    if (keep == null) {
        withContext(context = Dispatchers.IO, block = { discard() })
        return null as StoredGuide?
    }
    closed = true
    repository.staging.remove(copyId)
    shown?.let { repository.endProvisional(it) }
    if (keep != 0L) {
        toCopy = keep
        // The old copy is dropped only if it differs from this one, and errors while dropping are
        // ignored so the publish still succeeds.
        if (toCopy != copyId) {
            withContext(context = Dispatchers.IO, block = {
                runCatching { repository.dropCopyBlocking(toCopy) }
            })
        }
    }
    return StoredGuide(
        accountKey,
        origin,
        scope,
        copyId,
        windowToSec,
        atSec,
        summary.count,
        1000 * summary.lastStopSec
    )
}
