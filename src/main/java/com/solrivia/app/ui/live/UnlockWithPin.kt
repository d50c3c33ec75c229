/*
 * Saves the given PIN as the parental PIN, unlocks the parental session, then runs the action.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.AppGraph
import com.solrivia.app.data.parental.ParentalPin

internal suspend fun unlockWithPin(
    graph: AppGraph,
    pin: String,
    action: () -> Unit,
) {
    graph.parental.setPin(ParentalPin.create(pin))
    graph.parentalSession.unlock()
    // If either earlier step throws, the action does not run.
    action()
}
