/*
 * Publishes a staged guide summary while holding the client's write lock, yielding Superseded if
 * the caller is no longer current, Done wrapping the publish result, or Refused when publish
 * returns null.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.data.catalog.db.GuidePolicy
import com.solrivia.app.data.catalog.db.GuideRepository.Staging
import com.solrivia.app.data.xtream.PanelEpgClient.Built
import com.solrivia.app.data.xtream.PanelEpgClient.Published
import kotlinx.coroutines.sync.withLock

internal suspend fun publishStaged(
    client: PanelEpgClient,
    current: () -> Boolean,
    staging: Staging,
    policy: GuidePolicy,
    datedAt: Long,
    nowSec: Long,
    fromSec: Long,
    toSec: Long,
    built: Built,
    mayWrite: suspend () -> Boolean,
): Published = client.writes.withLock {
    if (!current()) return@withLock Published.Superseded
    // Callers must pass Built.Staged; any other Built variant throws on this cast.
    staging.publish(
        policy.scope,
        datedAt,
        nowSec,
        fromSec,
        toSec,
        (built as Built.Staged).summary,
        mayWrite,
    )?.let(Published::Done) ?: Published.Refused
}
