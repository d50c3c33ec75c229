package com.solrivia.app.data.catalog

// Series ids that the DAO's seriesIdsShown query returns for the account.
internal suspend fun SourcesRegistry.hiddenSeriesIds(accountKey: String, seriesIds: List<Int>, hs: List<String>): List<Int> =
    catalog.dao.seriesIdsShown(accountKey, seriesIds, hs)
