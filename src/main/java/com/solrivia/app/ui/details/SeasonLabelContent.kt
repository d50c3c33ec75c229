/*
 * Shows the label of the given group's season, from SeasonList.label, followed by a ▾ marker.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SeasonLabelContent(shown: SeasonGroup) {
    Text(SeasonList.label(shown.season) + " ▾")
}
