/*
 * Suspend function that signs out the native session it is given.
 */
package com.solrivia.app

import com.solrivia.app.data.cloudtv.CloudTvNativeSession

class NativeSessionSignOut : suspend (CloudTvNativeSession) -> Unit {
    override suspend fun invoke(p: CloudTvNativeSession) { p.signOut() }
}
