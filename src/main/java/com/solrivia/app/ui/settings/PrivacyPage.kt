package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton

/**
 * Settings › Privacy: clear the channel history or the watch history, and sign out of every
 * account on this device. Signing out everywhere asks once more, then returns to Setup with an
 * empty back stack.
 */
@Composable
fun PrivacyPage(model: SettingsViewModel, nav: NavController) {
    var confirmSignOut by remember { mutableStateOf(false) }

    SectionHeader("Privacy", "What this device remembers about your viewing.")
    SettingRow("Channel history", model.historyStatus ?: "Recently watched channels, used for Back and Recent.") {
        TvOutlinedButton(onClick = { model.clearChannelHistory() }) { Text("Clear channel history") }
    }
    SettingRow("Watch history", model.watchHistoryStatus ?: "Recently viewed titles on Home.") {
        TvOutlinedButton(onClick = { model.clearWatchHistory() }) { Text("Clear watch history") }
    }

    Spacer(Modifier.height(12.dp))
    SettingRow(
        "Sign out everywhere",
        model.signOutStatus ?: "Removes every account and everything stored under it from this device.",
    ) {
        if (confirmSignOut) {
            TvButton(
                onClick = {
                    confirmSignOut = false
                    model.signOutEverywhere {
                        nav.navigate("setup") { popUpTo(0) { inclusive = true } }
                    }
                },
                enabled = !model.busy,
            ) { Text("Confirm sign out") }
            TvOutlinedButton(onClick = { confirmSignOut = false }) { Text("Cancel") }
        } else {
            TvOutlinedButton(onClick = { confirmSignOut = true }, enabled = !model.busy) {
                Text(if (model.busy) "Signing out…" else "Sign out everywhere")
            }
        }
    }
}
