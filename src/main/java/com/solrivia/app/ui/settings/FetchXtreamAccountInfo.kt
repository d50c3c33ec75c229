/*
 * Fetches an account's Xtream user info through the graph's Xtream client.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtUserInfo

/**
 * Client exceptions reach the caller uncaught.
 */
suspend fun SettingsViewModel.fetchXtreamAccountInfo(account: XtreamAccount): XtUserInfo =
    graph.xtream.accountInfo(account)
