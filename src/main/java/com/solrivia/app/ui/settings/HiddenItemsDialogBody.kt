package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.solrivia.app.AppGraph
import com.solrivia.app.data.parental.HiddenRef
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The dialog column: title, status line, the item list and the action row.
 */
@Composable
internal fun HiddenItemsDialogBody(
    refs: List<HiddenRef>,
    lines: List<HiddenLine>,
    found: MutableState<HiddenNames?>,
    firstRow: FocusRequester,
    ticked: MutableState<Set<HiddenRef>>,
    onDismiss: () -> Unit,
    closeFocus: FocusRequester,
    picked: Set<HiddenRef>,
    graph: AppGraph,
    scope: CoroutineScope,
) {
    Column(Modifier.fillMaxWidth().widthIn(max = 560.dp).heightIn(max = 520.dp).padding(20.dp)) {
        Text("Hidden channels and categories", style = MaterialTheme.typography.titleLarge)
        // The loading check comes first, so an empty list still reads as loading until the names
        // arrive.
        val status = when {
            found.value == null -> "Loading names…"
            refs.isEmpty() -> "Nothing is hidden."
            else -> "Tick what to show again, then choose Show selected. The rest stays hidden."
        }
        Text(
            status,
            Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        // The list is only composed once the names have loaded.
        if (found.value != null) {
            // The first line that can be ticked gets the focus handle.
            val firstRef = lines.firstOrNull { it.ref != null }?.ref
            // The weight lets the list take the leftover height and scroll within it.
            LazyColumn(Modifier.weight(1f, fill = false)) {
                // LazyColumn keys must be unique, so two header lines must never share the same
                // text.
                items(
                    lines,
                    key = { line -> line.ref?.let { "${it.kind}|${it.accountKey}|${it.id}" } ?: "h:${line.text}" },
                ) { line ->
                    HiddenLineRow(line, firstRef, firstRow, ticked)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The focus handle lets focus return here when the list empties.
            TvOutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.focusRequester(closeFocus),
            ) { Text("Close") }
            TvButton(
                onClick = {
                    if (picked.isNotEmpty() && graph.parentalSession.unlocked.value) {
                        // Computed before the ticks are cleared. Comparing sizes alone assumes
                        // every picked ref is also in refs.
                        val all = picked.size == refs.size
                        // Move focus off the rows before they are composed out.
                        runCatching { closeFocus.requestFocus() }
                        // Clear the ticks; the rows they refer to are going away.
                        ticked.value = emptySet()
                        // Unhide from the shared screen scope, not from this dialog.
                        scope.launch {
                            // When everything is picked, a DEFERRED result triggers one more
                            // unhide call. The dialog closes unless both calls come back DEFERRED.
                            if (all) {
                                var handled = graph.hiddenStore.unhide(picked) == UnhideOutcome.DEFERRED
                                if (handled) {
                                    handled = graph.hiddenStore.unhide(picked) == UnhideOutcome.DEFERRED
                                }
                                if (!handled) onDismiss()
                            } else {
                                // A partial selection goes through unhideChunked, and the dialog
                                // stays open with the remaining rows.
                                graph.hiddenStore.unhideChunked(picked)
                            }
                        }
                    }
                },
                enabled = picked.isNotEmpty(),
            ) { Text(hiddenItemsDialogButtonLabel(picked)) }
        }

        // Once the names have loaded, move focus to the first row, or to Close when nothing is hidden.
        val listReady = found.value != null
        // Keyed on readiness, so focus moves once when the names arrive, not on every
        // recomposition.
        LaunchedEffect(listReady) {
            if (found.value != null) {
                runCatching {
                    // runCatching because requestFocus throws when its requester is not attached
                    // to a composed node.
                    if (refs.isNotEmpty()) firstRow.requestFocus() else closeFocus.requestFocus()
                }
            }
        }
    }
}
