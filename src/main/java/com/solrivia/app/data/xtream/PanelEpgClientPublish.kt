package com.solrivia.app.data.xtream

import com.solrivia.app.data.catalog.db.GuidePolicy
import com.solrivia.app.data.catalog.db.GuideRepository
import kotlinx.coroutines.sync.withLock

/**
 * Publish one successful parse under [PanelEpgClient.writes].
 *  - [current] is checked under the lock; when it no longer holds the result is
 *    [PanelEpgClient.Published.Superseded] and nothing is staged.
 *  - A publish that yields no guide (for instance when [mayWrite] refuses it)
 *    answers [PanelEpgClient.Published.Refused].
 * The staging is discarded afterwards in every case.
 */
internal suspend fun PanelEpgClient.publishPanelGuide(
    current: () -> Boolean,
    policy: GuidePolicy,
    fence: GuideRepository.Fence,
    datedAt: Long,
    nowSec: Long,
    fromSec: Long,
    emptyToSec: Long,
    mayWrite: suspend () -> Boolean,
): PanelEpgClient.Published =
    writes.withLock {
        // Checked under the lock, so a load superseded while waiting stages nothing and cannot
        // overwrite the newer guide.
        if (!current()) return@withLock PanelEpgClient.Published.Superseded
        // Staged outside the try: if staging throws there is nothing to discard.
        val staged = guides.stage(policy.accountKey, "PANEL", fence)
        try {
            val guide =
                staged.publish(
                    policy.scope,
                    datedAt,
                    nowSec,
                    fromSec,
                    emptyToSec,
                    GuideRepository.Summary(0, 0L),
                    mayWrite,
                )
            if (guide == null) {
                PanelEpgClient.Published.Refused
            } else {
                PanelEpgClient.Published.Done(guide)
            }
        } finally {
            // Runs after a refusal, a success or a throw from publish alike.
            staged.discard()
        }
    }
