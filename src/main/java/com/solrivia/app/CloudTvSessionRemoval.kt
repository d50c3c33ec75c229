package com.solrivia.app

/**
 * Drops the native playback session held for a removed CloudTV account.
 */
internal class CloudTvSessionRemoval(private val graph: AppGraph) :
    suspend (com.solrivia.app.data.accounts.CloudTvAccount) -> Unit {
    override suspend fun invoke(it: com.solrivia.app.data.accounts.CloudTvAccount) {
        // Removes by the account value itself rather than by its key.
        graph.nativeSessions.remove(it)
    }
}
