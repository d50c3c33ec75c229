/*
 * Turns a Preferences flow into a flow of Cloud TV account lists by passing each preferences
 * snapshot to AccountsStore.decodeCloudTvList.
 */
package com.solrivia.app.data.accounts

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountsStoreSpecialMap4(private val flow: Flow<Preferences>, private val store: AccountsStore) :
    Flow<List<CloudTvAccount>> {
    /**
     * Emits one list per upstream snapshot, in order, and each emit suspends until the downstream
     * collector has handled it.
     */
    override suspend fun collect(collector: FlowCollector<List<CloudTvAccount>>) {
        flow.collect { collector.emit(store.decodeCloudTvList(it)) }
    }
}
