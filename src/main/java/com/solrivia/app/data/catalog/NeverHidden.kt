package com.solrivia.app.data.catalog

// Default check: no key is ever hidden.
internal suspend fun neverHidden(key: String) = false
