/*
 * Passes the Emby account held in the Ref to verifyToken and returns its nullable result.
 */
package com.solrivia.app.ui.setup

import com.solrivia.app.data.accounts.EmbyAccount
import kotlin.jvm.internal.Ref

internal suspend fun SetupViewModel.retryVerifyEmbyToken(verified: Ref.ObjectRef<EmbyAccount>): EmbyAccount? =
    graph.emby.verifyToken(verified.element)
