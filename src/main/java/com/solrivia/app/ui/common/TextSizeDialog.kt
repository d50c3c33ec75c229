package com.solrivia.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import com.solrivia.app.data.prefs.PrefsStore
import kotlin.math.roundToInt

/**
 * Steps the app-wide text size by [PrefsStore.FONT_SCALE_STEP] within the range the store keeps.
 * Each step goes straight to [onChange]; the theme applies it at once, so this dialog's own text
 * shows the new size.
 */
@Composable
fun TextSizeDialog(
    fontScale: Float,
    onChange: (Float) -> Unit,
    onDismiss: () -> Unit,
) {
    val smallerFocus = remember { FocusRequester() }
    // Snapped to whole steps, so repeated presses don't drift (1.05 + 0.05 stays 1.10).
    fun stepped(delta: Int): Float {
        val steps = (fontScale / PrefsStore.FONT_SCALE_STEP).roundToInt() + delta
        return (steps * PrefsStore.FONT_SCALE_STEP).coerceIn(PrefsStore.FONT_SCALE_MIN, PrefsStore.FONT_SCALE_MAX)
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
        ) {
            Column(Modifier.widthIn(max = 520.dp).padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Text size", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Disabled at the ends of the range rather than hidden, so the row keeps its shape.
                    TvOutlinedButton(
                        onClick = { onChange(stepped(-1)) },
                        enabled = fontScale > PrefsStore.FONT_SCALE_MIN,
                        modifier = Modifier.focusRequester(smallerFocus),
                    ) { Text("A−") }
                    Text(
                        "${(fontScale * 100).roundToInt()}%",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    TvOutlinedButton(
                        onClick = { onChange(stepped(1)) },
                        enabled = fontScale < PrefsStore.FONT_SCALE_MAX,
                    ) { Text("A+") }
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "Channels, guides and menus use this size.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(16.dp))
                TvButton(onClick = onDismiss) { Text("Done") }
            }
        }
        LaunchedEffect(Unit) { smallerFocus.requestTextSizeFocus() }
    }
}
