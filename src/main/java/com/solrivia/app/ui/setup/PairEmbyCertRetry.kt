package com.solrivia.app.ui.setup

import com.solrivia.app.data.accounts.EmbyAccount
import kotlin.jvm.internal.Ref

/**
 * One verify attempt for a [pairEmby] under [noteCert]: a cert-class failure is kept in
 * [certFailure] for the caller, and a success is recorded through [verified].
 */
private suspend fun SetupViewModel.pairEmbyCertRetry(
    certFailure: Ref.ObjectRef<Throwable?>,
    verified: Ref.ObjectRef<EmbyAccount?>,
): EmbyAccount = noteCert(
    failed = { certFailure.element = it },
    block = { pairEmbyVerified(verified) },
)
