/*
 * Renders the shown season's heading as a lazy list item, labelled via SeasonList.label in
 * titleMedium style with 8dp padding below.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.SeriesScreenSeasonTitle(shown: SeasonGroup) {
    Text(
        SeasonList.label(shown.season),
        Modifier.padding(bottom = 8.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}
