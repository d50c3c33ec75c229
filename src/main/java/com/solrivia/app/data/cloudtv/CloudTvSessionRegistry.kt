/*
 * Caches one session of type T per account key and signs sessions out when they are replaced or
 * removed. Every read and write of the map happens under one mutex, so get and remove never
 * interleave. get checks isCurrent both before and after releasing a stale session, because the
 * release suspends.
 */
package com.solrivia.app.data.cloudtv

import com.solrivia.app.data.accounts.CloudTvAccount
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudTvSessionRegistry<T>(
    private val create: (CloudTvAccount) -> T,
    private val signOut: suspend (T) -> Unit,
    private val isCurrent: suspend (CloudTvAccount) -> Boolean = { true },
    private val onReleaseFailure: (Exception) -> Unit = {}
) {
    private val mutex = Mutex()
    private val entries = mutableMapOf<String, Entry<T>>()

    // A cached session is reused only when the key and every playback field match, and any
    // difference releases the old session before a new one is created.
    suspend fun get(account: CloudTvAccount): T = mutex.withLock {
        if (!isCurrent(account)) {
            throw IllegalStateException("CloudTV account was signed out or changed. Open the account again.")
        }
        val existing = entries[account.key]
        if (existing != null && existing.account.hasSamePlaybackConfig(account)) {
            existing.session
        } else {
            entries.remove(account.key)?.let { release(it.session) }
            if (!isCurrent(account)) {
                throw IllegalStateException("CloudTV account was signed out or changed. Open the account again.")
            }
            create(account).also { entries[account.key] = Entry(account, it) }
        }
    }

    suspend fun remove(account: CloudTvAccount) = mutex.withLock {
        // Without a matching cached session, a fresh one is created only to be signed out.
        val cached = entries.remove(account.key)
        // When the cached entry's config differs, both the stale session and a freshly created one
        // are signed out.
        val session = cached
            ?.takeIf { it.account.hasSamePlaybackConfig(account) }
            ?.session
            ?: create(account).also { cached?.let { stale -> release(stale.session) } }
        release(session)
    }

    private suspend fun release(session: T) {
        try {
            signOut(session)
        } catch (error: Exception) {
            // Cancellation is rethrown, and other sign-out errors go to onReleaseFailure without
            // stopping get or remove.
            if (error is CancellationException) throw error
            onReleaseFailure(error)
        }
    }

    private data class Entry<T>(val account: CloudTvAccount, val session: T)
}
