package com.solrivia.app.data.live

/** Always reports availability. */
suspend fun alwaysAvailable(): Boolean = true
