/*
 * Renders the body of the VPN login dialog: a title, a message that changes when the provider
 * refused the last login, username and password fields, and Cancel, Enter on phone and Sign in
 * buttons. The caller owns all state: the fields write straight into the passed MutableState
 * holders, the phone button only sets the phone flag to true, and Sign in passes the current field
 * values to onSubmit. The two FocusRequesters are attached to the phone and submit buttons so the
 * caller can move focus to them, and each must be composed here before requestFocus is called on
 * it. Sign in stays disabled until the caller passes ready as true.
 */
package com.solrivia.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvTextField
import com.solrivia.app.ui.mode.LocalIsMobile

// Body of the VPN login dialog: back closes it, the surface holds the login form.
@Composable
internal fun VpnLoginDialogContent(
    onDismiss: () -> Unit,
    prompt: VpnLoginPrompt,
    user: MutableState<String>,
    pass: MutableState<String>,
    phone: MutableState<Boolean>,
    phoneFocus: FocusRequester,
    submitFocus: FocusRequester,
    ready: Boolean,
    onSubmit: (String, String) -> Unit,
) {
    // Back does the same as Cancel, and is consumed here while the dialog is shown, so it does not
    // reach the screen behind.
    BackHandler { onDismiss() }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 560.dp)
                .padding(20.dp)
        ) {
            Text("Sign in to " + prompt.label, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            // The refused flag picks the message: when true, the user is told to check their
            // credentials; otherwise they see the first-time prompt saying the login is shared by
            // all locations.
            Text(
                if (prompt.refused) {
                    prompt.label + " didn't accept this login. Check the username and password."
                } else {
                    "This VPN needs your " + prompt.label + " username and password. They're saved for all its locations."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "Use the VPN (OpenVPN) login from the provider's website. For Proton, that's the OpenVPN username and password on your account page, not your email.",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // Each keystroke replaces the caller's state, so the next recomposition shows the new
            // value and onSubmit reads it.
            TvTextField(user.value, { user.value = it }, "Username", Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            TvTextField(pass.value, { pass.value = it }, "Password", Modifier.fillMaxWidth(), true)
            Spacer(Modifier.height(16.dp))

            // Dialog buttons, laid out by the caller below as a column or a row.
            val actions: @Composable (Modifier) -> Unit = { modifier ->
                TvButton(onClick = onDismiss, modifier = modifier) { Text("Cancel") }
                TvButton(
                    onClick = { phone.value = true },
                    modifier = modifier.focusRequester(phoneFocus),
                ) { Text("Enter on phone") }
                TvButton(
                    onClick = { onSubmit(user.value, pass.value) },
                    modifier = modifier.focusRequester(submitFocus),
                    enabled = ready,
                ) { Text("Sign in") }
            }

            // Phones stack the buttons full width; TV puts them in a row at the end.
            if (LocalIsMobile.current) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Every button gets its own full-width modifier, and the focus requesters are
                    // chained onto it, so focus targets stay the same in both layouts.
                    actions(Modifier.fillMaxWidth())
                }
            } else {
                // Alignment.End is available because this Row sits in the Column's scope, and it
                // pushes the buttons to the right edge.
                Row(
                    modifier = Modifier.align(Alignment.End),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A plain Modifier lets each button size to its content.
                    actions(Modifier)
                }
            }
        }
    }
}
