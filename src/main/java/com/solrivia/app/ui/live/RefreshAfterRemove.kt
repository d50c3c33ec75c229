package com.solrivia.app.ui.live

/**
 * Failures from refreshScreenCap propagate to the caller.
 */
suspend fun refreshAfterRemove(model: MultiviewViewModel) {
    // Re-fetch the screen cap after a registered device is removed.
    model.refreshScreenCap()
}
