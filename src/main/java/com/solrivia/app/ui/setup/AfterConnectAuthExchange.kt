/*
 * Exchanges the first server choice's access key for that server's own token, passing the caller's
 * certificate trust through unchanged.
 */
package com.solrivia.app.ui.setup

import com.solrivia.app.data.emby.ConnectAuth
import com.solrivia.app.data.emby.EmbyCertTrust
import com.solrivia.app.data.emby.ServerChoice

/** Exchange the first server's access key for the server's own token. */
class AfterConnectAuthExchange(
    private val model: SetupViewModel,
    private val choices: List<ServerChoice>,
    private val auth: ConnectAuth,
) {
    /**
     * Reads choices[0], so choices must be non-empty; an empty list throws
     * IndexOutOfBoundsException before any exchange.
     */
    suspend operator fun invoke(trust: EmbyCertTrust) =
        model.graph.emby.connectExchange(
            choices[0].address,
            choices[0].accessKey,
            auth,
            trust,
        )
}
