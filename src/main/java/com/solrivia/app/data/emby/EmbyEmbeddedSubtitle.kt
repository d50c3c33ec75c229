package com.solrivia.app.data.emby

/** An embedded subtitle track, identified by its stream index. */
data class EmbyEmbeddedSubtitle(val index: Int, val language: String?, val label: String)
