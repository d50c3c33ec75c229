/*
 * Reads the Ref's element at call time and checks that account's token through graph.emby, which
 * may return null.
 */
package com.solrivia.app.ui.setup

import com.solrivia.app.data.accounts.EmbyAccount
import kotlin.jvm.internal.Ref

internal suspend fun SetupViewModel.verifyEmbyToken(verified: Ref.ObjectRef<EmbyAccount>): EmbyAccount? =
    graph.emby.verifyToken(verified.element)
