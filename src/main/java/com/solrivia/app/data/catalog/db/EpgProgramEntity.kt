package com.solrivia.app.data.catalog.db

/**
 * Egy EPG-műsor.
 *
 * [startSec]/[stopSec] unix-sec; [hasDesc] jelzi, hogy tartozik-e hozzá
 * leírás ([EpgDescEntity]).
 */
data class EpgProgramEntity(
    val copyId: Long,
    val channelKey: String,
    val startSec: Long,
    val stopSec: Long,
    val title: String,
    val hasDesc: Boolean,
)
