/*
 * Exposes AppGraph's native session creation as a plain function from a CloudTvAccount to a new
 * session.
 */
package com.solrivia.app

import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.cloudtv.CloudTvNativeSession

class NativeSessionFactory(private val graph: AppGraph) : (CloudTvAccount) -> CloudTvNativeSession {
    override fun invoke(p1: CloudTvAccount): CloudTvNativeSession = graph.newCloudTvNativeSession(p1)
}
