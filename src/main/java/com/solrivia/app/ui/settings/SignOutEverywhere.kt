/*
 * Removes each Xtream and CloudTv account and any Emby account, then calls clearPortalIfOwnedGone.
 */
package com.solrivia.app.ui.settings

suspend fun SettingsViewModel.signOutEverywhere() {
    for (x in graph.accounts.currentXtreamAccounts()) removeXtream(x)
    // Keys are read before the bulk removal so their category names can still be cleared
    // afterwards.
    val ids = graph.accounts.currentCloudTvAccounts().map { it.key }
    graph.removeAllCloudTvAccounts()
    for (id in ids) graph.categoryNames.removeForAccount(id)
    if (graph.accounts.currentEmby() != null) removeEmby()
    clearPortalIfOwnedGone()
}
