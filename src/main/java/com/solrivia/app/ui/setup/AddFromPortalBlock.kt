package com.solrivia.app.ui.setup

/**
 * Action of [SetupViewModel.addFromPortal]: pairs additively with the portal this device is
 * bound to, and always clears the running flag when done.
 */
class AddFromPortalBlock(
    private val model: SetupViewModel,
    private val onDone: () -> Unit,
) {
    suspend operator fun invoke() {
        try {
            val binding = model.graph.portal.currentNow()
                ?: error("This device isn't paired with a provider. Enter a code from your provider.")
            val token = binding.effectiveRefreshToken
            // A blank token fails here, before any portal request is made.
            if (token.isBlank()) {
                error("Your provider's portal can't add services to this device yet. Enter a new code from your provider.")
            }
            model.pairWith(
                binding.portalBase,
                true,
                onDone,
                binding,
            ) { info ->
                AddFromPortalPairBlock(model, binding, token)(info)
            }
        } finally {
            // Runs on every exit, including the error() throws above and cancellation, so another
            // add can start later.
            model.graph.portalAddRunning.set(false)
        }
    }
}
