package com.solrivia.app.data.cloudtv

import java.io.IOException
import kotlinx.coroutines.sync.withLock

/**
 * Holds [count] extra concurrent stream slots against the live session's own device row,
 * under the session lock, and returns the new extra generation.
 */
internal suspend fun holdExtraSlots(
    session: CloudTvNativeSession,
    grant: CloudTvNativeSession.Access,
    onGeneration: (Long) -> Unit,
    count: Int,
): Long = session.mutex.withLock {
    with(session) {
        checkCurrent()
        val deviceId = deviceId()
        // Estimates current server time. For example, serverSec 1000 checked 4500 ms ago gives
        // 1004; integer division drops the partial second.
        val startedSec = grant.serverSec + (elapsedMs() - grant.checkedAt) / 1000
        // The generation is bumped and reported before settling, so it stays advanced even when a
        // check below throws.
        extraGeneration += 1
        val generation = extraGeneration
        onGeneration(generation)
        // Rows are settled for a 600-second window starting at startedSec.
        val slots = settleOwnRows(
            deviceId,
            startedSec,
            startedSec + 600,
            grant.limit,
            count,
        )
        // Only these two failures clear the stored access; the ones after it keep it.
        if (slots.mainGone) {
            access = null
            throw IOException("CloudTV no longer lists this device. Please try again.")
        }
        if (slots.othersFill) {
            access = null
            throw DeviceLimitException(grant.limit, slots.others, slots.limitMessage(grant.limit))
        }
        // Unconfirmed slots: drop the partial grant before failing.
        if (!slots.confirmed) {
            dropExtras()
            throw IOException("CloudTV did not confirm the Multi-Screen slots. Please try again.")
        }
        if (slots.extras < count) {
            // Fewer free slots than requested.
            throw DeviceLimitException(grant.limit, slots.others, slots.limitMessage(grant.limit))
        }
        generation
    }
}
