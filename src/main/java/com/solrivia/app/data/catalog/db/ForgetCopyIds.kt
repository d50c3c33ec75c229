package com.solrivia.app.data.catalog.db

/** Returns the account's copy ids, then deletes the account's sync rows. */
internal suspend fun GuideRepository.forgetCopyIds(accountKey: String): List<Long> {
    // Collected first so the caller still gets the ids after deletion.
    val syncIds = dao.copiesOf(accountKey)
    dao.deleteSyncOf(accountKey)
    return syncIds
}
