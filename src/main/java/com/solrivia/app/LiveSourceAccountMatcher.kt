package com.solrivia.app

import com.solrivia.app.data.accounts.XtreamAccount

/**
 * True while the stored account for [accountKey] still equals [account] AND the portal id
 * currently resolved for that key still equals [pid].
 */
internal class LiveSourceAccountMatcher(private val graph: AppGraph, private val accountKey: String, private val account: XtreamAccount, private val pid: String) :
    suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        val now = graph.accounts.findXtream(accountKey)
        // Whole-value comparison: any edited field, or a missing stored account, makes this false.
        if (now != account) return false
        return graph.currentPortalIdFor(accountKey) == pid
    }

}
