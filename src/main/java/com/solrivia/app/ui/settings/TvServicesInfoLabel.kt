/*
 * Renders a row label that reflects an info toggle the caller owns and changes.
 */
package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.TvServicesInfoLabel(showInfo: MutableState<Boolean>) {
    // Reading value here recomposes the label whenever the toggle flips.
    Text(if (showInfo.value) "Hide info" else "Info")
}
