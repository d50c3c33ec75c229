/*
 * Shows the given label as plain Text, callable only within a RowScope content lambda.
 */
package com.solrivia.app.ui.setup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.FilledButtonLabel(label: String) {
    Text(label)
}
