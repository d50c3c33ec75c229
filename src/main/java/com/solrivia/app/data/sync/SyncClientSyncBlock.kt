package com.solrivia.app.data.sync

import com.solrivia.app.data.portal.PortalBinding

/** Runs a locked sync for [binding] against [base]. */
suspend fun syncLockedBlock(client: SyncClient, binding: PortalBinding, base: String) {
    // Duplicate owned account keys collapse into one entry via toSet().
    client.syncLocked(binding.deviceToken, base, binding.ownedAccountKeys.toSet())
}
