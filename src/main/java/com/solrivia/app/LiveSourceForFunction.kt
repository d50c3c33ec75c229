/*
 * Adapts an AppGraph and one fixed account key into a no-argument suspend function returning that
 * account's LiveSource.
 */
package com.solrivia.app

import com.solrivia.app.data.live.LiveSource

class LiveSourceForFunction(private val graph: AppGraph, private val accountKey: String) :
    suspend () -> LiveSource {
    override suspend fun invoke(): LiveSource = graph.cloudTvLiveSourceFor(accountKey)
}
