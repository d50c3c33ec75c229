package com.solrivia.app.data.live

/** A line (account) with its display name. */
data class LiveLine(val accountKey: String, val displayName: String)
