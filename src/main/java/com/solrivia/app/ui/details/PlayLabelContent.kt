/*
 * Shows the play button's text inside a row, taken from SeasonList.playLabel for the given target.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PlayLabelContent(target: PlayTarget) {
    Text(SeasonList.playLabel(target))
}
