package com.solrivia.app.data.xtream

import kotlinx.serialization.Serializable

/** The get_vod_info answer; only its info part is read. */
@Serializable
data class XtVodInfoEnvelope(
    val info: XtVodInfoDetail? = null,
)
