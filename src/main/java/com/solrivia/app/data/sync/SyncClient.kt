package com.solrivia.app.data.sync

/** Sanity ceiling for a reported server clock (year ~33658); past this is bogus. */
internal const val MAX_SANE_SERVER_NOW_MS = 1_000_000_000_000_000L
