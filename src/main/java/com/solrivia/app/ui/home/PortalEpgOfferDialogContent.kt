/*
 * Composable that draws a two-stage dialog body, picked by `picking`: first a yes/no question,
 * then a set of service toggles. All state is held by the caller. This code reads picking, ticked
 * and unticked, and reports changes through onPickingChange and onUntickedChange. onAnswer ends
 * the dialog with a set of the first values from `lines`, and an empty set means refusal.
 * firstFocus goes on the Yes button in the first stage and is handed to the toggle content in the
 * second.
 */
package com.solrivia.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton

/** Body of the offer dialog: ask first, then the provider picker once opted in. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PortalEpgOfferDialogContent(
    picking: Boolean,
    lines: List<Pair<String, String>>,
    onAnswer: (Set<String>) -> Unit,
    onPickingChange: (Boolean) -> Unit,
    firstFocus: FocusRequester,
    ticked: Set<String>,
    onUntickedChange: (Set<String>) -> Unit,
    unticked: Set<String>,
) {
    // The height is capped at 90% of the screen height, with scrolling added, so a long service
    // list can still be reached. For example, a 720dp-tall screen gives at most 648dp before the
    // content scrolls.
    Column(
        modifier = Modifier
            .widthIn(max = 600.dp)
            .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.9f)
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
    ) {
        // Only one stage is composed at a time, so firstFocus is attached to a single node.
        if (!picking) {
            Text("Load extra TV guide data?", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                "It fills in channels your provider has no guide for, like local channels. " +
                    "You can change this later in Settings > Accounts.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // With exactly one entry there is nothing to choose, so Yes answers at once with
                // that entry's first value. Any other count, zero included, switches to the
                // picking stage.
                TvButton(
                    onClick = {
                        if (lines.size == 1) onAnswer(setOf(lines[0].first))
                        else onPickingChange(true)
                    },
                    modifier = Modifier.focusRequester(firstFocus),
                ) { Text("Yes, load it") }
                // Refusing sends an empty set through the same onAnswer callback that acceptance
                // uses.
                TvOutlinedButton(onClick = { onAnswer(emptySet()) }) { Text("No thanks") }
            }
        } else {
            // The second stage: the offer is accepted, now choose which services to load for.
            Text("Use it for these services", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                "Untick any service that should keep only its own guide.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            // Service chips wrap onto as many rows as needed.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One toggle per service, labelled with its name and keyed by its account key;
                // only the first takes firstFocus. The two stages never show at once, so the
                // requester is attached to one node at a time.
                with(PortalEpgOfferFlowContent(lines, ticked, onUntickedChange, unticked, firstFocus)) { Content() }
            }
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // This sends the caller's current ticked set as it stands. If every service was
                // unticked, the set is empty and reads the same as No thanks.
                TvButton(onClick = { onAnswer(ticked) }) { Text("Load selected") }
                // Back only flips the stage. The ticked and unticked sets are left with the
                // caller, so choices survive a return to this stage.
                TvOutlinedButton(onClick = { onPickingChange(false) }) { Text("Back") }
            }
        }
    }
}
