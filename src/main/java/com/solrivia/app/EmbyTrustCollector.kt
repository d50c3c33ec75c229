package com.solrivia.app

import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.emby.EmbyTls

import kotlinx.coroutines.flow.FlowCollector

/** Applies each emitted Emby account's TLS trust to the shared Emby HTTP client. */
internal class EmbyTrustCollector(private val graph: AppGraph) : FlowCollector<EmbyAccount?> {
    override suspend fun emit(account: EmbyAccount?) {
        // Null accounts are not skipped; every emission, null included, sets the trust.
        graph.embyHttp.trust = EmbyTls.trustFor(account)
    }

}
