package com.solrivia.app.ui.setup

import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.emby.EmbyCertTrust
import com.solrivia.app.data.provider.PairEmby
import kotlin.jvm.internal.Ref

/**
 * A bundled portal's Emby pair verified directly with [keptTrust] under [noteCert]; a cert-class
 * failure is kept in [certFailure] for the caller.
 */
private suspend fun SetupViewModel.pairEmbyCertRetryWithTrust(
    certFailure: Ref.ObjectRef<Throwable?>,
    emby: PairEmby,
    keptTrust: EmbyCertTrust?,
): EmbyAccount = noteCert(
    onCert = { certFailure.element = it },
    block = { pairEmbyVerifyDirect(emby, keptTrust) },
)
