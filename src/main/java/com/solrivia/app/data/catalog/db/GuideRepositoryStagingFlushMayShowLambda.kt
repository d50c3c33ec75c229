/*
 * Reports whether the progressive write gate allows a write, returning its answer unchanged.
 */
package com.solrivia.app.data.catalog.db

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.flushMayShow(progressive: GuideRepository.Progressive): Boolean {
    var mayShow: Boolean
    mayShow = progressive.mayWrite()
    return mayShow
}
