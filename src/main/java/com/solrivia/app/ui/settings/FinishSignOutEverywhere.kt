package com.solrivia.app.ui.settings

import com.solrivia.app.core.Outcome

/** The closing half of [signOutEverywhere]: on success the landing gate is dropped
 *  and [onDone] runs; on failure a report is left for the screen. */
fun SettingsViewModel.finishSignOutEverywhere(outcome: Outcome<Unit>, onDone: () -> Unit) {
    // Reset before either branch, so a failed sign-out also ends the busy state.
    busy = false
    when (outcome) {
        is Outcome.Ok -> {
            graph.landingApplied = false
            onDone()
        }
        is Outcome.Err ->
            signOutStatus = "Sign-out did not finish: ${outcome.message}. " +
                "Check Accounts for what is left."
    }
}
