/*
 * Wraps the view model's retry check as a no-argument Boolean function, asking the view model
 * again on every call.
 */
package com.solrivia.app.ui.live

internal class PlayerRetryAllowed(
    private val viewModel: MultiviewViewModel,
) : () -> Boolean {
    override fun invoke(): Boolean = viewModel.playerRetryAllowedNow()
}
