package com.solrivia.app

import com.solrivia.app.data.accounts.CloudTvAccount

class ReleaseIdleCloudTvDevice(private val graph: AppGraph, private val account: CloudTvAccount) :
    suspend () -> Unit {
    override suspend fun invoke() {
        // The session is looked up on each call rather than held by this object.
        val session = graph.nativeSessions.get(account)
        // Only release the device if the account is still not in use at release time.
        session.releaseDevice { !graph.cloudTvInUse(account.key) }
    }
}
