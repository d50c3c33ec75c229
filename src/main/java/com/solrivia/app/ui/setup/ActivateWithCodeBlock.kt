package com.solrivia.app.ui.setup

import com.solrivia.app.core.Outcome
import com.solrivia.app.data.diag.DiagLog

/**
 * `activateWithCode`'s block. Splits the typed `provId-code`, resolves the provider id via
 * the resolver and pairs with the resolved portal.
 */
class ActivateWithCodeBlock(
    private val model: SetupViewModel,
    private val onDone: () -> Unit,
) {
    suspend operator fun invoke() {
        val raw = model.activationCode.trim()
        // Only the first dash splits, so "abc-XXXX-XXXX" gives provider "abc" and code
        // "XXXX-XXXX", and a provider id can never contain a dash.
        val dash = raw.indexOf('-')
        // Both the provider id and the code must be non-empty.
        if (dash <= 0 || dash == raw.length - 1) {
            error("Enter your full activation code, like abc-XXXX-XXXX")
        }
        val prov = raw.substring(0, dash)
        val code = raw.substring(dash + 1)
        val base = when (val r = model.graph.resolver.resolve(prov)) {
            is Outcome.Ok -> r.value
            is Outcome.Err -> {
                // Logging must never mask the pairing failure.
                runCatching { DiagLog.i("Setup", "provider code lookup failed") }
                throw pairFailure(r)
            }
        }
        // Pairing starts only after the provider id has resolved to a portal base.
        model.pairWithCode(base, code, onDone)
    }
}
