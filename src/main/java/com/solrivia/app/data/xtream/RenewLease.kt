/*
 * Touches the account's PANEL guide copy at datedAt with the given fence while holding the
 * client's write lock; the result is true only when the caller is still current and the touch
 * returns true.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.data.catalog.db.EpgSyncEntity
import com.solrivia.app.data.catalog.db.GuidePolicy
import com.solrivia.app.data.catalog.db.GuideRepository.Fence
import kotlinx.coroutines.sync.withLock

internal suspend fun renewLease(
    client: PanelEpgClient,
    current: () -> Boolean,
    policy: GuidePolicy,
    entity: EpgSyncEntity,
    datedAt: Long,
    fence: Fence,
    mayWrite: suspend () -> Boolean,
): Boolean = client.writes.withLock {
    // A failed touch counts as not renewed.
    current() && runCatching {
        client.guides.touch(
            policy.accountKey,
            "PANEL",
            entity.copyId,
            datedAt,
            fence,
            mayWrite,
        )
    }.getOrDefault(false)
}
