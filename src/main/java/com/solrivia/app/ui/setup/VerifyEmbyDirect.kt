/*
 * Verifies an Emby sign-in from the pairing's server URL, username and password under the given
 * certificate trust, and returns the resulting account.
 */
package com.solrivia.app.ui.setup

import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.emby.EmbyCertTrust
import com.solrivia.app.data.provider.PairEmby

internal suspend fun SetupViewModel.verifyEmbyDirect(e: PairEmby, trust: EmbyCertTrust): EmbyAccount =
    graph.emby.verifyDirect(e.serverUrl, e.username, e.password, trust)
