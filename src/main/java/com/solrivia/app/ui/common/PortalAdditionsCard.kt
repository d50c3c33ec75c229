/*
 * Shows the sources a provider added to the account as an offer card that stays current while the
 * screen is visible. A lifecycle-bound loop calls checkPortalAdditionsSoon on each resume and
 * every 15 minutes after that. The additions and current portal flows are collected as state, and
 * the card returns early unless the additions' binding equals the portal's fingerprint. Each
 * button either navigates to the "portal-add" route or launches a dismissal of the shown offer.
 */
package com.solrivia.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.mode.LocalIsMobile
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Banner listing the sources the provider added to the account, with actions
 * to add them or dismiss the offer. Renders nothing unless the loaded additions
 * are bound to the current portal's fingerprint.
 */
@Composable
fun PortalAdditionsCard(graph: AppGraph, nav: NavController, modifier: Modifier = Modifier) {
    // Foreground polling every 15 minutes while the screen is resumed.
    val lifecycle = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner restarts it; repeatOnLifecycle
    // cancels the loop below RESUMED and starts it again on the next resume, so a check also runs
    // at each resume.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                graph.checkPortalAdditionsSoon()
                // 15 * 60 * 1000 = 900,000 ms; delay is where a pause cancels the loop.
                delay(15 * 60 * 1000L)
            }
        }
    }
    val additions by graph.portalAdditions.collectAsState()
    // Until the first portal value arrives, portal?.fingerprint is null.
    val portal by graph.portal.current.collectAsState(initial = null)
    val isMobile = LocalIsMobile.current
    // Coroutines launched here are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    // Fingerprint binding: hide any stored additions whose binding does not
    // match the currently bound portal.
    val offer = additions?.takeIf { it.binding == portal?.fingerprint } ?: return

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Your provider added ${offer.names.joinToString(", ")} to your account.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (isMobile) {
                // launchSingleTop stops repeated taps from stacking duplicate "portal-add" entries
                // while it is already on top.
                OutlinedButton(onClick = { nav.navigate("portal-add") { launchSingleTop = true } }) {
                    Text("Add to my app")
                }
                // The lambda captures offer, so the dismissal receives the additions that were
                // displayed.
                OutlinedButton(onClick = { scope.launch { graph.dismissPortalAdditions(offer) } }) {
                    Text("Not now")
                }
            } else {
                // Non-mobile mode uses TvOutlinedButton with the same two actions.
                TvOutlinedButton(onClick = { nav.navigate("portal-add") { launchSingleTop = true } }) {
                    Text("Add to my app")
                }
                TvOutlinedButton(onClick = { scope.launch { graph.dismissPortalAdditions(offer) } }) {
                    Text("Not now")
                }
            }
        }
    }
}
