/*
 * Asks the view model to refresh its screen cap.
 */
package com.solrivia.app.ui.live

suspend fun refreshAfterFreeUp(model: MultiviewViewModel) {
    model.refreshScreenCap()
}
