/*
 * Shows a modal dialog that describes an untrusted Emby server certificate and lets the user
 * accept it or back out. The composable only reads fields from an EmbyCertInfo and reports the
 * choice through the two callbacks. Its only state is a remembered focus requester. Outside
 * dismissal, the back key and the cancel button all call onCancel, so the caller sees a single
 * cancel path, and a one-time effect moves focus to the cancel button when the dialog opens.
 */
package com.solrivia.app.ui.setup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.solrivia.app.data.emby.EmbyCertInfo
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton

/** User confirmation for an Emby HTTPS server whose certificate this device does not trust
 *  (self-signed, expired, unknown authority or a different server name). Trust is strictly
 *  opt-in: the user either accepts this certificate or cancels. */
@Composable
fun EmbyCertDialog(
    info: EmbyCertInfo,
    onTrust: () -> Unit,
    onCancel: () -> Unit,
) {
    // Remembered so the same requester survives recomposition and stays attached to the cancel
    // button that the launched effect focuses.
    val cancelFocus = remember { FocusRequester() }
    // Only back-press dismissal is turned off, so a dismiss request from outside the content still
    // reaches onCancel through onDismissRequest.
    Dialog(
        onDismissRequest = onCancel,
        // Back is handled by the BackHandler below rather than by the dialog itself.
        properties = DialogProperties(dismissOnBackPress = false),
    ) {
        // With dismissOnBackPress disabled, this handler is what maps the back key to onCancel
        // inside the dialog's window.
        BackHandler(onBack = { onCancel() })
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(24.dp),
        ) {
            Text(
                "Untrusted certificate",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(12.dp))
            // Branch order matters: the combined case is tested first, so expired=true and
            // selfSigned=true gives the joint sentence instead of just the expiry one. With
            // neither flag set, the else text is used.
            val why = when {
                info.expired && info.selfSigned -> "It is self-signed and expired on ${info.notAfterText}."
                info.expired -> "It expired on ${info.notAfterText}."
                info.selfSigned -> "It is self-signed."
                else -> "No trusted authority vouches for it, or it names a different server."
            }
            Text(
                "${info.origin.removePrefix("https://")} sent a certificate this device does not trust. " +
                    "$why Trust it only if this is your own server. The connection stays encrypted, and the " +
                    "app will accept this certificate's key for this server only. A certificate with a " +
                    "different key asks again; one renewed with the same key keeps working. " +
                    "Movies and shows from it play with ExoPlayer.",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Issued to: ${info.subject}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Key fingerprint (SHA-256):",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The fingerprint is printed on its own line exactly as EmbyCertInfo supplies it, so
            // the user can compare it with the value on the server.
            Text(
                info.fingerprint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(20.dp))
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Trust is placed first but is not given initial focus, so accepting needs a
                // deliberate move away from cancel.
                TvOutlinedButton(onClick = onTrust) { Text("Trust this certificate") }
                // Default action: focus lands here on open; back routes through this same cancel.
                TvButton(onClick = onCancel, modifier = Modifier.focusRequester(cancelFocus)) {
                    Text("Use another server")
                }
            }
        }
        // Move focus to the cancel button once when the dialog opens.
        LaunchedEffect(Unit) { runCatching { cancelFocus.requestFocus() } }
    }
}
