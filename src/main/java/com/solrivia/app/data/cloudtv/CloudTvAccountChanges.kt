package com.solrivia.app.data.cloudtv

import com.solrivia.app.data.accounts.CloudTvAccount
import kotlinx.coroutines.sync.Mutex

/**
 * All writes to saved cloud-TV accounts and every source read that depends on them
 * pass through one mutex. Deleting a provider is a snapshot-checked operation: it
 * succeeds only when the account that asked for deletion still matches the persisted one.
 */
class CloudTvAccountChanges(
    private val current: suspend (key: String) -> CloudTvAccount?,
    private val all: suspend () -> List<CloudTvAccount>,
    private val persist: suspend (CloudTvAccount) -> Unit,
    private val delete: suspend (key: String) -> Unit,
    private val invalidateSource: suspend (key: String) -> Unit,
    private val release: suspend (CloudTvAccount) -> Unit,
    private val onSaved: suspend (old: CloudTvAccount?, saved: CloudTvAccount) -> Unit,
    private val onRemoved: suspend (CloudTvAccount) -> Unit,
) {
    /**
     * The Mutex is not reentrant, so callbacks and read blocks must never call save, remove,
     * removeAll or read, or they will wait forever.
     */
    private val mutex = Mutex()

    suspend fun save(account: CloudTvAccount) = mutex
        .lock()
        .let {
            try {
                val old = current(account.key)
                invalidateSource(account.key)
                // Resources of the old account are released only when its playback config changes;
                // an equal config keeps them.
                if (old != null && !old.hasSamePlaybackConfig(account)) release(old)
                persist(account)
                onSaved(old, account)
            } finally {
                mutex.unlock()
            }
        }

    /** Returns true only when [expected] still matches the saved account and has been removed. */
    suspend fun remove(expected: CloudTvAccount): Boolean = mutex
        .lock()
        .let {
            try {
                val old = current(expected.key)
                // A missing account, or one whose config changed since the caller's snapshot, is
                // left untouched and reports false.
                if (old == null || !old.hasSamePlaybackConfig(expected)) {
                    false
                } else {
                    removeCurrent(old)
                    true
                }
            } finally {
                mutex.unlock()
            }
        }

    suspend fun removeAll() = mutex
        .lock()
        .let {
            try {
                // If one removal throws, the rest are skipped, and earlier removals stay done.
                all().forEach { account ->
                    removeCurrent(account)
                }
            } finally {
                mutex.unlock()
            }
        }

    /** Must be called with [mutex] held. */
    private suspend fun removeCurrent(account: CloudTvAccount) {
        delete(account.key)
        release(account)
        onRemoved(account)
    }

    suspend fun <T> read(block: suspend () -> T): T = mutex
        .lock()
        .let {
            try {
                block()
            } finally {
                mutex.unlock()
            }
        }
}
