/*
 * Runs an action behind a parental PIN. If the session is already unlocked, require runs the
 * action at once. Otherwise it reads whether a PIN exists and stores a pending prompt, which Host
 * shows as a dialog in create or verify mode. A verified or newly created PIN clears the prompt,
 * unlocks the session and then runs the stored action, while dismissing the dialog drops the
 * action. rememberParentalGate keeps one gate per graph and composition scope.
 */
package com.solrivia.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.solrivia.app.AppGraph
import com.solrivia.app.data.parental.ParentalPin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Gate an action behind the parental PIN. When no PIN exists yet, the first use
 * sets one; otherwise it asks for the existing one.
 */
class ParentalGate(private val graph: AppGraph, private val scope: CoroutineScope) {
    private class Prompt(val create: Boolean, val action: () -> Unit)

    /**
     * This is observable state, so setting it from require's coroutine recomposes Host. Null means
     * no dialog is shown.
     */
    private var prompt by mutableStateOf<Prompt?>(null)

    fun require(action: () -> Unit) {
        // Already unlocked this app session — no prompt.
        if (graph.parentalSession.unlocked.value) {
            action()
            return
        }
        scope.launch {
            // Create mode applies only when the first value of the stored PIN flow is null.
            val create = graph.parental.pin.first() == null
            prompt = Prompt(create, action)
        }
    }

    @Composable
    fun Host(createSubtitle: String) {
        val current = prompt ?: return
        // Until the PIN flow emits, pin is null and onVerify rejects every input.
        val pin by graph.parental.pin.collectAsState(initial = null)
        val scramble by graph.parental.scramblePad.collectAsState(initial = false)
        PinDialog(
            title = if (current.create) "Set a parental PIN" else "Enter parental PIN",
            mode = if (current.create) PinDialogMode.CREATE else PinDialogMode.VERIFY,
            prompt = if (current.create) createSubtitle else null,
            cooldownMillis = graph.parentalSession.cooldownRemainingMs(),
            shuffle = scramble,
            onDismiss = { prompt = null },
            onVerify = { input -> pin?.verify(input) == true },
            onVerified = {
                prompt = null
                graph.parentalSession.unlock()
                current.action()
            },
            onWrongPin = { graph.parentalSession.registerFailure() },
            onCreated = {
                prompt = null
                scope.launch {
                    // The new PIN is saved before the session is unlocked and the action runs.
                    graph.parental.setPin(ParentalPin.create(it))
                    graph.parentalSession.unlock()
                    current.action()
                }
            },
        )
    }
}

@Composable
fun rememberParentalGate(graph: AppGraph): ParentalGate {
    val scope = rememberCoroutineScope()
    return remember(graph, scope) { ParentalGate(graph, scope) }
}
