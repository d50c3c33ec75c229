package com.solrivia.app.data.catalog.db

/** Write gate that always allows the write. */
internal val FLOW_ALWAYS: suspend () -> Boolean = { true }
