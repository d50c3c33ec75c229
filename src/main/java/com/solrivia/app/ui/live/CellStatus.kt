package com.solrivia.app.ui.live

/**
 * Lifecycle state of one grid cell.
 */
enum class CellStatus { EMPTY, LOADING, PLAYING, DROPPED, ERROR, RECONNECTING;

    /** True when the cell holds a stream slot: loading, playing or reconnecting. */
    val holdsSlot: Boolean get() = this == LOADING || this == PLAYING || this == RECONNECTING
}
