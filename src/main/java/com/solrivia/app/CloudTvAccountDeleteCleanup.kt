package com.solrivia.app

/**
 * Local cleanup for a deleted CloudTV account: its source, extra EPG lists, engine override,
 * favourites sync state and recent channels.
 */
internal class CloudTvAccountDeleteCleanup(private val graph: AppGraph) :
    suspend (com.solrivia.app.data.accounts.CloudTvAccount) -> Unit {
    override suspend fun invoke(it: com.solrivia.app.data.accounts.CloudTvAccount) {
        // Steps run in order; an exception from one skips all those after it.
        graph.forgetCloudTvSource(it.key)
        graph.extraEpgStore.forget(it.key)
        graph.engineOverrides.forget(it.key)
        graph.cloudTvFavoritesSync.forgetAccountState(it.key)
        graph.recentChannels.removeForAccount(it.key)
    }

}
