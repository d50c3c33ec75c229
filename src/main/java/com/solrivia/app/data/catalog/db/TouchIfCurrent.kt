package com.solrivia.app.data.catalog.db

/**
 * Updates an account's sync row only while the fence still holds, the account still exists and
 * writing is allowed; true if a row was changed.
 */
internal suspend fun GuideRepository.touchIfCurrent(
    accountKey: String,
    fence: GuideRepository.Fence,
    mayWrite: suspend () -> Boolean,
    origin: String,
    copyId: Long,
    fetchedAt: Long,
): Boolean {
    if (!stillCurrent(accountKey, fence)) return false
    if (!accountExists(accountKey)) return false
    // Runs only after the fence and account checks pass; false if the update matches no row.
    if (!mayWrite()) return false
    return dao.touch(accountKey, origin, copyId, fetchedAt) > 0
}
