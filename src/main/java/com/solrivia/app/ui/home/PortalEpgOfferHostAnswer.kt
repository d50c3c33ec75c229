package com.solrivia.app.ui.home

import androidx.compose.runtime.MutableState

/**
 * Removes the released variant keys from the set of already answered EPG offers, so each of
 * those keys can show the offer again.
 */
internal fun MutableState<Set<String>>.portalEpgOfferHostAnswer(release: Set<String>) {
    // Assigning a new set lets Compose see the change; absent keys are ignored.
    value = value - release
}
