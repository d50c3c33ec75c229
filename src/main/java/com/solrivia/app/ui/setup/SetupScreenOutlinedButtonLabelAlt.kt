/*
 * Emits one Text holding the label; being private, it is visible only within this file.
 */
package com.solrivia.app.ui.setup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.OutlinedButtonLabel(label: String) {
    Text(label)
}
