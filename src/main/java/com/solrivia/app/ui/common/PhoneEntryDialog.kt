/*
 * Runs the phone-entry session on an IO coroutine tied to the composition, and renders a dialog
 * whose body switches between progress, error and QR states. The background work reports back only
 * through callbacks that switch to the main dispatcher before writing the url and error state, so
 * state writes happen on the UI thread. The shared AtomicBoolean and the coroutine job are the two
 * stop signals, and both are tripped on screen stop and on disposal. Back, Cancel, the dialog's
 * own dismiss request and ON_STOP all close the dialog through onDismiss.
 */
package com.solrivia.app.ui.common

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solrivia.app.data.pairing.EntryField
import com.solrivia.app.data.pairing.PhoneEntryServer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Phone-assisted entry of [fields]. The TV shows a QR code for a page served on the local network; the values are
 * typed on a phone there and handed to [onSubmit]. See [PhoneEntryServer] for the receiving side.
 *
 * @param title heading shown on the TV.
 */
@Composable
fun PhoneEntryDialog(
    title: String,
    fields: List<EntryField>,
    onSubmit: (Map<String, String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Null until the server-started callback builds the address; a non-null value switches the
    // body to the QR code.
    var url by remember { mutableStateOf<String?>(null) }
    // A non-null message takes precedence over url in the body. Nothing here resets it to null, so
    // once set the QR code stays hidden.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Remembered so the same main-looper handler is passed to runPhoneEntry as uiHandler across
    // recompositions.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Set to false once the entry is stopped or disposed.
    val alive = remember { AtomicBoolean(true) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on Unit, so the session starts once per entry into composition. Later changes to
    // title, fields or the callbacks do not reach the runPhoneEntry call that is already running.
    DisposableEffect(Unit) {
        val job = scope.launch(Dispatchers.IO) {
            runPhoneEntry(
                title = title, fields = fields,
                onNoWifi = {
                    withContext(Dispatchers.Main) { error = "Connect this TV to Wi-Fi to use phone sign-in." }
                },
                uiHandler = mainHandler, onResult = onSubmit, alive = alive,
                onDismiss = onDismiss,
                onServerStarted = { ip: String, server: PhoneEntryServer, token: String ->
                    withContext(Dispatchers.Main) { url = "http://$ip:${server.listeningPort}/?t=$token" }
                },
                onStartFailed = {
                    withContext(Dispatchers.Main) { error = "Couldn't start phone sign-in. Try again." }
                },
            )
        }
        // Registered after the launch so it can capture job. ON_STOP both stops the session and
        // asks the caller to close, whereas disposal only stops it.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            // Close the entry when the screen stops.
            if (event == Lifecycle.Event.ON_STOP) {
                // alive is cleared before cancelling, so code that polls the flag sees the stop
                // even when it is not at a suspension point where cancellation would be noticed.
                alive.set(false)
                job.cancel()
                onDismiss()
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Stops the work and unregisters the observer without calling onDismiss. Once removed, the
        // observer no longer reacts to later stops.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            alive.set(false)
            job.cancel()
        }
    }

    // With dismissOnBackPress off, back presses go to the inner BackHandler instead.
    // onDismissRequest still receives other dismiss requests.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = false),
    ) {
        // Back closes the entry; the dialog itself ignores back presses.
        BackHandler(onBack = onDismiss)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(4.dp))
            Text(
                "Scan with your phone's camera, type your details, and send.",
                style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            val current = url
            val currentError = error
            // Error is checked first, so a failure reported after the url was set replaces the QR
            // code.
            when {
                currentError != null -> Text(
                    currentError, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
                current == null -> Text(
                    "Starting…", style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> {
                    // White tile behind the QR code.
                    val onQrError = remember { { error = "Couldn't create the sign-in code. Try again." } }
                    QrImage(
                        text = current,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color.White).padding(12.dp),
                        size = 240.dp,
                        onError = onQrError,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Waiting for your phone…", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // Cancel only calls onDismiss. The job and alive flag are stopped when the caller
            // removes the dialog and disposal runs.
            TvTextButton(onClick = onDismiss) { Text("Cancel") }
        }
    }
}
