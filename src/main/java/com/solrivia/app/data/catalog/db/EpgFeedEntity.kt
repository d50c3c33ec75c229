package com.solrivia.app.data.catalog.db

/**
 * Egy EPG-forrás letöltési állapota: melyik [copyId] alatt vannak az adatai,
 * mikor töltöttük le, és hány műsor / csatorna érkezett.
 */
data class EpgFeedEntity(
    val feedKey: String,
    val copyId: Long,
    val fetchedAt: Long,
    /** a letöltött ablak zárása (unix sec) */
    val windowToSec: Long,
    val programCount: Int,
    val channelCount: Int,
)
