package com.solrivia.app

/**
 * Reacts to an edit of a CloudTV account: a changed user id drops the account's whole
 * favourites sync state, a changed password only its merge base. A first save (old == null)
 * leaves everything untouched.
 */
internal class CloudTvAccountEditCleanup(private val graph: AppGraph) :
    suspend (com.solrivia.app.data.accounts.CloudTvAccount?, com.solrivia.app.data.accounts.CloudTvAccount) -> Unit {
    override suspend fun invoke(
        old: com.solrivia.app.data.accounts.CloudTvAccount?,
        saved: com.solrivia.app.data.accounts.CloudTvAccount,
    ) {
        // Branches are exclusive; an edit that changes neither user id nor password does nothing.
        when {
            old == null -> Unit // first save – nothing to reap
            // Tested before password, so a change to both runs only the full state reset.
            old.userId != saved.userId ->
                graph.cloudTvFavoritesSync.forgetAccountState(saved.key)
            old.password != saved.password ->
                graph.cloudTvFavoritesSync.forgetMergeBase(saved.key)
        }
    }

}
