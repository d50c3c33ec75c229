package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the connect button on the VPN page.
@Composable
internal fun RowScope.VpnPageButtonLabel(vm: VpnViewModel) {
    // Shows "Connecting…" while reconnecting or while any login lookup is still pending.
    val label = if (vm.reconnecting || vm.loginLookups > 0) "Connecting…" else "Connect"
    Text(label)
}
