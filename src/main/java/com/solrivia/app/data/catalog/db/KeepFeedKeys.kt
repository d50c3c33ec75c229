package com.solrivia.app.data.catalog.db

/** The feed keys to keep, handed back unchanged. */
internal fun keepFeedKeys(feedKeys: Set<String>): Set<String> = feedKeys
