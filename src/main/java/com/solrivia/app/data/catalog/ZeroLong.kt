package com.solrivia.app.data.catalog

// Default clear floor: nothing was ever cleared, so 0L.
internal suspend fun zeroLong() = 0L
