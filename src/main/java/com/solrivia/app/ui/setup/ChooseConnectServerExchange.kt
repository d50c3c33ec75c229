package com.solrivia.app.ui.setup

import com.solrivia.app.data.emby.ConnectAuth
import com.solrivia.app.data.emby.EmbyCertTrust
import com.solrivia.app.data.emby.ServerChoice

/** Exchange the chosen server's access key for the server's own token. */
class ChooseConnectServerExchange(
    private val model: SetupViewModel,
    private val choice: ServerChoice,
    private val auth: ConnectAuth,
) {
    /**
     * Uses only the chosen server's address and access key; the trust decision is supplied at each
     * call.
     */
    suspend operator fun invoke(trust: EmbyCertTrust) =
        model.graph.emby.connectExchange(choice.address, choice.accessKey, auth, trust)
}
