package com.solrivia.app.data.accounts

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the stored connect session, or null when it is missing or cannot be decoded. */
class AccountsStoreSpecialMap5(private val flow: Flow<Preferences>, private val store: AccountsStore) :
    Flow<ConnectSession?> {
    override suspend fun collect(collector: FlowCollector<ConnectSession?>) {
        flow.collect { p ->
            collector.emit(p[store.keyConnectSession]?.let {
                // A stored value that fails to decode emits null rather than throwing, so
                // collection continues with later snapshots.
                runCatching {
                    store.json.decodeFromString(ConnectSession.serializer(), it)
                }.getOrNull()
            })
        }
    }
}
