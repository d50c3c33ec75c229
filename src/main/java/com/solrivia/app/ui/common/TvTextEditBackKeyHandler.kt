/*
 * Handles Back and Escape while editing: both are consumed, and edit mode is left only on key
 * release.
 */
package com.solrivia.app.ui.common

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Consumes Back and Escape, leaving edit mode when the key is released. */
internal class TvTextEditBackKeyHandler(private val onLeaveEdit: () -> Unit) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        val handled = keyEvent.key == Key.Back || keyEvent.key == Key.Escape
        // Other keys return false and are passed on.
        if (!handled) return false
        // KeyDown is consumed without the callback, so one press triggers one exit.
        if (keyEvent.type == KeyEventType.KeyUp) {
            onLeaveEdit()
        }
        return true
    }
}
