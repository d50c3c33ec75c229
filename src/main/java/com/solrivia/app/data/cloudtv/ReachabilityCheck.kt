package com.solrivia.app.data.cloudtv

// Default reachability probe: always reports the remote as reachable.
internal suspend fun reachabilityCheck(): Boolean = true
