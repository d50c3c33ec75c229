/*
 * Waits for the given load job, if any, to finish, then refreshes continue-watching.
 */
package com.solrivia.app.ui.home

import kotlinx.coroutines.Job

internal class JoinAndRefreshContinueWatching(
    private val load: Job?,
    private val viewModel: HomeViewModel,
) {
    suspend operator fun invoke() {
        load?.join()
        viewModel.refreshContinueWatching()
    }
}
