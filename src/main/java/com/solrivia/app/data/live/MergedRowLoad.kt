package com.solrivia.app.data.live

import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.catalog.db.StoredGuide
import com.solrivia.app.data.xtream.EpgProgram
import kotlin.jvm.internal.Ref

/** The base row of up to [limit] programs for [streamId] from [afterSec]. */
internal suspend fun mergedRowLoad(
    cached: Ref.ObjectRef<List<EpgProgram>>,
    local: GuideRepository?,
    guide: StoredGuide?,
    streamId: Int,
    afterSec: Long,
    limit: Int,
): List<EpgProgram> {
    // Same base row that mergedRowHasRows checks, so both read one cached list.
    return mergedRowBase(cached, local, guide, streamId, afterSec, limit)
}
