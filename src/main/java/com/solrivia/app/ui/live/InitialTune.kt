package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.EpgProgram

/**
 * The channel to tune first: its category (may be null), its stream id and
 * an optional catch-up programme to play.
 */
data class InitialTune(
    val categoryId: String?,
    val streamId: Int,
    val catchup: EpgProgram? = null,
)
