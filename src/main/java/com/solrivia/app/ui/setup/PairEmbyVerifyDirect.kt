package com.solrivia.app.ui.setup

import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.emby.EmbyCertTrust
import com.solrivia.app.data.provider.PairEmby

/** The authenticate call for a [pairEmby], made directly against its server with the kept cert trust. */
internal suspend fun SetupViewModel.pairEmbyVerifyDirect(
    emby: PairEmby,
    keptTrust: EmbyCertTrust?,
): EmbyAccount = graph.emby.verifyDirect(emby.serverUrl, emby.username, emby.password, keptTrust)
