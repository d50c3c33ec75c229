package com.solrivia.app.data.catalog.db

/** Account check that treats every account key as present. */
internal val ACCOUNT_ALWAYS: suspend (String) -> Boolean = { true }
