package com.solrivia.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Shows a failure [message] with one OK button, which holds the focus so the remote can close
 * it at once. OK, Back and an outside tap all call [onDismiss].
 */
@Composable
fun TvErrorDialog(message: String, onDismiss: () -> Unit) {
    val okFocus = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
        ) {
            Column(Modifier.widthIn(max = 520.dp).padding(20.dp)) {
                Text(message, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(16.dp))
                TvButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End).focusRequester(okFocus),
                ) { Text("OK") }
            }
        }
        LaunchedEffect(Unit) { okFocus.requestTvErrorFocus() }
    }
}
