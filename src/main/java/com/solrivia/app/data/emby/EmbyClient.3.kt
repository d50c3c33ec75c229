package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.ConnectSession
import com.solrivia.app.data.accounts.EmbyAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EmbyClient(
    private val accounts: AccountsStore,
    private val application: String,
) {

    /**
     * Reaches the server, authenticates and seals the credentials, but
     * saves nothing; the caller commits the returned account itself.
     */
    suspend fun verifyDirect(
        serverUrl: String,
        username: String,
        password: String,
        trust: EmbyCertTrust?,
    ): EmbyAccount =
        authenticateDirect(serverUrl, username, password, trust)
            .also { accepted(it.accessToken) }

    private suspend fun authenticateDirect(
        serverUrl: String,
        username: String,
        password: String,
        trust: EmbyCertTrust?,
    ): EmbyAccount {
            val base = normalizeServer(serverUrl)
        // A trust verdict for this origin wins; otherwise fall back to
        // whatever is already pinned for this base.
        val pin = trust?.takeIf { it.origin == EmbyTls.origin(base) } ?: storedTrustFor(base)
        // With a pin, requests go through the pinned session; without one, through the default
        // session.
        val session = if (pin != null) pinnedApi(base, pin) else api(base)

            val response = session.authenticateByName(
                authHeader(),
                EmbyAuthRequest(username, password),
            )
            // Any missing user, token or user id throws before sealing, so no account is built
            // from a partial reply.
            val user = response.user ?: throw IllegalStateException("Server returned no user")
            if (response.accessToken.isBlank()) {
                throw IllegalStateException("Server returned no access token")
            }
            if (user.id.isBlank()) throw IllegalStateException("Server returned no user id")

            // The credentials are sealed off the main thread and carried in
            // the account record.
            val sealed = withContext(Dispatchers.IO) { sealCredentials(username, password) }

            // loginUsername is the trimmed input, while username is the name the server reports.
            return EmbyAccount(
                serverUrl = base,
                userId = user.id,
                accessToken = response.accessToken,
                username = user.name,
                loginUsername = username.trim(),
                tlsOrigin = pin?.origin,
                tlsPin = pin?.pin,
                sealedPassword = sealed,
            )
    }

    /** Verifies and saves in one step. */
    suspend fun loginDirect(
        serverUrl: String,
        username: String,
        password: String,
        trust: EmbyCertTrust? = null,
    ): EmbyAccount {
        val account = verifyDirect(serverUrl, username, password, trust)
        accounts.saveEmby(account)
        return account
    }

    // -- Emby Connect ---------------------------------------------------

    suspend fun connectAuthenticate(nameOrEmail: String, password: String): ConnectAuth {
            val auth = connect().authenticate(application, nameOrEmail, password)
            // Both token and user are required here, so an auth returned from this method always
            // carries a user for the later server and exchange calls.
            if (auth.accessToken.isBlank() || auth.user == null) {
                throw IllegalStateException("Emby Connect sign-in failed")
        }
        return auth
    }

    /**
     * An auth without a user sends an empty id.
     */
    suspend fun connectServers(auth: ConnectAuth): List<ConnectServer> =
            connect().servers(application, auth.accessToken, auth.user?.id ?: "")

    suspend fun connectExchange(
        serverAddress: String,
        accessKey: String,
        auth: ConnectAuth,
        trust: EmbyCertTrust? = null,
    ): EmbyAccount {
            val base = normalizeServer(serverAddress)
        // A trust verdict for this origin wins; otherwise fall back to
        // whatever is already pinned for this base.
        val pin = trust?.takeIf { it.origin == EmbyTls.origin(base) } ?: storedTrustFor(base)
        val session = if (pin != null) pinnedApi(base, pin) else api(base)

            val exchange = session.connectExchange(accessKey, "json", auth.user?.id ?: "")
            if (exchange.accessToken.isBlank()) {
                throw IllegalStateException("Connect exchange failed against $base")
            }
            if (exchange.localUserId.isBlank()) {
                throw IllegalStateException("Connect exchange returned no user id")
            }

            // The display name prefers the Connect user's name. If that is blank, it reuses the
            // current Emby account's name, but only when the active Connect session is for this
            // same Connect user. Otherwise it is empty.
            val account = EmbyAccount(
                serverUrl = base,
                userId = exchange.localUserId,
                accessToken = exchange.accessToken,
                username = auth.user?.name?.takeIf { it.isNotBlank() }
                    ?: accounts.currentConnectSession()
                        ?.takeIf { it.userId == auth.user?.id }
                        ?.let { accounts.currentEmby()?.username }
                    ?: "",
                tlsOrigin = pin?.origin,
                tlsPin = pin?.pin,
            )
            // A Connect session is saved only when the Connect user id is non-blank; otherwise
            // null goes to saveEmby.
            val connect = auth.user?.id?.takeIf { it.isNotBlank() }?.let {
                ConnectSession(it, auth.accessToken)
            }
        // The token is accepted before the account is saved, the same order verifyDirect uses.
        accepted(account.accessToken)
        accounts.saveEmby(account, connect)
        return account
    }

}
