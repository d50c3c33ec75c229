package com.solrivia.app.ui.settings

import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.emby.EmbyCertCheck

/** Asks the Emby client for the certificate check of the account's server. */
suspend fun SettingsViewModel.fetchEmbyCertCheck(account: EmbyAccount): EmbyCertCheck =
    graph.emby.systemCertCheck(account.serverUrl)
