package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.XtLiveStream

/** Per-cell state. */
internal data class MultiCell(
    val channel: XtLiveStream? = null,
    val status: CellStatus = CellStatus.EMPTY,
    /** Failure reason, if any. */
    val error: String? = null,
    /** Load generation token for this cell. */
    val loadToken: Int = 0,
    /** Captions state for this cell, or null when unset. */
    val captions: Boolean? = null,
    /** Retry counter for this cell. */
    val retry: Int = 0,
)
