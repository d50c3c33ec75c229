package com.solrivia.app.data.live

import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.catalog.db.StoredGuide
import com.solrivia.app.data.xtream.EpgProgram
import kotlin.jvm.internal.Ref

/**
 * Whether [streamId] has programs: when [afterSec] is not the current second, one stored
 * program from now; otherwise the base row from [afterSec].
 */
internal suspend fun mergedRowHasRows(
    afterSec: Long,
    nowMs: Long,
    local: GuideRepository?,
    guide: StoredGuide?,
    streamId: Int,
    cached: Ref.ObjectRef<List<EpgProgram>>,
    limit: Int,
): Boolean = if (afterSec != nowMs / 1_000) {
    // Away from the current second the cache is skipped; one stored program from now is enough. A
    // missing repository or guide counts as none.
    local != null && guide != null &&
        local.row(guide, streamId, nowMs / 1_000, 1).isNotEmpty()
} else {
    mergedRowBase(cached, local, guide, streamId, afterSec, limit).isNotEmpty()
}
