package com.solrivia.app.data.catalog.db

/**
 * Persist a per-kind sync failure. Kind-scoped: touches ONLY this kind's sync row, keeping its
 * previous fetch time, item count and categories time.
 */
internal suspend fun XtreamCatalogRepository.recordFailure(
    accountKey: String, fence: XtreamCatalogRepository.Fence, kind: String, msg: String,
) {
    // Returns without writing when mayWrite rejects this fence.
    if (!mayWrite(accountKey, fence)) return
    // With no earlier row for this kind, fetch time, item count and categories time are stored as
    // zero.
    val prev = dao.syncRows(accountKey).firstOrNull { it.kind == kind }
    dao.putSync(
        CatalogSyncEntity(
            accountKey = accountKey,
            kind = kind,
            fetchedAt = prev?.fetchedAt ?: 0L,
            lastAttemptAt = now(),
            ok = false,
            errorMsg = msg,
            itemCount = prev?.itemCount ?: 0,
            categoriesAt = prev?.categoriesAt ?: 0L,
        ),
    )
}
