package com.solrivia.app.data.catalog.db

/**
 * EPG-leírás egy műsorhoz, csatorna és kezdési idő ([startSec]) szerint.
 */
data class EpgDescEntity(
    val copyId: Long,
    val channelKey: String,
    val startSec: Long,
    val text: String,
)
