/*
 * Records, per account key, the day on which a subscription reminder was shown. It keeps an
 * in-memory map filled by acknowledge and a preferences DataStore that survives restarts. wasShown
 * checks memory first and then the stored day. recordShown persists a day only after acknowledge
 * has put that same day in memory. One mutex serializes these DataStore reads and writes.
 */
package com.solrivia.app.data.reminders

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtUserInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

class SubscriptionReminderStore(
    private val context: Context,
) {
    private val mutex = Mutex()
    /**
     * Holds one day per account key, so a later acknowledge replaces the earlier day; entries
     * vanish when the process dies.
     */
    private val shownThisProcess = ConcurrentHashMap<String, String>()

    fun acknowledge(
        accountKey: String,
        day: String,
    ) {
        shownThisProcess[accountKey] = day
    }

    fun wasAcknowledged(
        accountKey: String,
        day: String,
    ): Boolean = shownThisProcess[accountKey] == day

    suspend fun wasShown(
        accountKey: String,
        day: String,
    ): Boolean = mutex.withLock {
        // A memory hit answers without touching disk.
        if (wasAcknowledged(accountKey, day)) return@withLock true
        // first() reads a single snapshot instead of collecting later updates.
        val prefs = context.subscriptionReminderDataStore.data.first()
        // A missing key or a different stored day gives false, e.g. stored "d1" against asked
        // "d2".
        prefs[stringPreferencesKey(accountKey)] == day
    }

    /** Accounts due a reminder now, less the ones already acknowledged in this process. */
    suspend fun filteredActiveReminders(
        accounts: List<XtreamAccount>,
        fetchInfo: suspend (XtreamAccount) -> XtUserInfo,
        wasShown: suspend (accountKey: String, localDay: String) -> Boolean,
    ): List<SubscriptionReminder> =
        scanSubscriptionReminders(accounts, fetchInfo, wasShown)
            .filterNot { wasAcknowledged(it.accountKey, it.localDay) }

    // Persists the day only when it was acknowledged in this process.
    suspend fun recordShown(
        accountKey: String,
        day: String,
    ) {
        mutex.withLock {
            // withLock is inline, so this return leaves recordShown and the lock is still
            // released.
            if (!wasAcknowledged(accountKey, day)) return
            context.subscriptionReminderDataStore.edit { prefs ->
                prefs[stringPreferencesKey(accountKey)] = day
            }
        }
    }
}
