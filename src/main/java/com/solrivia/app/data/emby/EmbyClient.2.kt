package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.EmbyAccount
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * The user's own Emby server, called directly. Requests identify themselves with the MediaBrowser
 * authorization scheme.
 */
class EmbyClient(
    private val accounts: AccountsStore,
    private val now: () -> Long,
) {

    /** Serializes re-sign-in attempts so only one runs against the stored account at a time. */
    private val signInAgainLock = Mutex()

    /**
     * Signs the current account in again with its saved password after the server rejected its token.
     * A server refusal (401/403) blocks further attempts for 15 minutes; a saved login that now belongs
     * to a different user, or that can no longer be read, is dropped from the account.
     */
    suspend fun signInAgain(): EmbyReSignInResult = signInAgainLock.withLock {
        val account = currentAccount() ?: return@withLock EmbyReSignInResult.NotSignedIn
        // Checked after taking the lock, so a caller that waited sees what an earlier attempt left
        // behind.
        if (!isRejected(account)) return@withLock EmbyReSignInResult.AlreadySignedIn
        val sealed = account.credentialsSealed ?: return@withLock EmbyReSignInResult.NoSavedPassword
        val blockedUntil = clampBlock(account.reSignInBlockedUntilMs)
        if (now() < blockedUntil) return@withLock EmbyReSignInResult.Blocked(blockedUntil)

        // Failed means the saved login can't be read right now, so it is kept for a later try;
        // Unusable drops it below.
        val credentials = when (val opened = withContext(Dispatchers.IO) { accounts.unsealCredentials(sealed) }) {
            is Unsealed.Opened -> decodeCredentials(opened.plain)
            Unsealed.Unusable -> null
            Unsealed.Failed -> return@withLock EmbyReSignInResult.SavedLoginUnavailable
        }
        if (credentials == null) {
            accounts.replaceEmbyIfCurrent(account, account.copy(credentialsSealed = null))
            return@withLock EmbyReSignInResult.NoSavedPassword
        }

        val fresh: EmbyAccount = try {
            authenticateDirect(account.serverUrl, credentials.login, credentials.password, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            // Only 401 and 403 set the block; other HTTP errors leave retries open.
            if (e.code() != 401 && e.code() != 403) return@withLock EmbyReSignInResult.ServerError
            // The server refused the saved password: hold off further attempts for 15 minutes.
            val until = now() + 900_000L
            accounts.setEmbyReSignInBlock(account, until)
            return@withLock EmbyReSignInResult.Refused(until)
        } catch (e: Exception) {
            return@withLock when {
                // Checked before IOException because TLS handshake failures are themselves
                // IOExceptions and would otherwise read as Unreachable.
                EmbyTls.isCertificateFailure(e) -> EmbyReSignInResult.CertificateFailed
                e is IOException -> EmbyReSignInResult.Unreachable
                else -> EmbyReSignInResult.ServerError
            }
        }

        // The saved login now signs in someone else: forget it rather than switch users.
        if (fresh.userId != account.userId) {
            accounts.replaceEmbyIfCurrent(account, account.copy(credentialsSealed = null))
            return@withLock EmbyReSignInResult.WrongUser
        }

        newEpoch()
        // Keeps the old username if the server returned a blank one and the old sealed login if
        // none came back, and clears any block.
        val committed = accounts.replaceEmbyIfCurrent(
            account,
            fresh.copy(
                username = fresh.username.ifBlank { account.username },
                credentialsSealed = fresh.credentialsSealed ?: sealed,
                reSignInBlockedUntilMs = 0L,
            ),
        )
        // The stored account changed while this ran, so the new token is not applied.
        if (!committed) return@withLock EmbyReSignInResult.Superseded
        accepted(fresh.accessToken)
        // Same token as before: the replace changes nothing visible, so reload explicitly.
        if (fresh.accessToken == account.accessToken) accounts.reloadEmby()
        EmbyReSignInResult.Ok
    }

    internal suspend fun authHeader(): String =
        "MediaBrowser Client=\"SolriVia\", Device=\"AndroidTV\", DeviceId=\"${accounts.deviceId()}\", Version=\"0.1.54\""
}
