/*
 * Lays out the three action buttons of a VPN login prompt: one turns on the shared phone flag, one
 * submits the current user and pass values, and one calls onDismiss. The caller passes focus
 * requesters to steer focus to the first two buttons.
 */
package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.TvTextButton

@Composable
private fun VpnLoginActions(m: Modifier, phone: MutableState<Boolean>, phoneFocus: FocusRequester, submitFocus: FocusRequester, ready: Boolean, onSubmit: (String, String) -> Unit, user: MutableState<String>, pass: MutableState<String>, onDismiss: () -> Unit, prompt: VpnLoginPrompt, phoneContent: @Composable RowScope.() -> Unit, dismissContent: @Composable RowScope.() -> Unit) {
    // This only sets the flag; any composable reading phone decides what changes.
    TvButton(onClick = { phone.value = true }, modifier = m.focusRequester(phoneFocus), content = phoneContent)
    // Submitting is only possible once both credentials are ready.
    TvOutlinedButton(onClick = { if (ready) {
        // Values are read at click time, so the latest state is submitted; the label shows Connect
        // when prompt.then is non-null, else Save.
        onSubmit.invoke(user.value, pass.value)
    } }, modifier = m.focusRequester(submitFocus), enabled = ready, content = {
        Text(text = if (prompt.then != null) "Connect" else "Save")
    })
    // This button gets no focus requester, so callers cannot move focus to it.
    TvTextButton(onClick = onDismiss, modifier = m, content = dismissContent)
}
