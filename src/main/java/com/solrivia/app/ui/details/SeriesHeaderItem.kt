/*
 * Builds the top item of the series lazy list from the series view model, stacking its pieces in a
 * column. Blank or null pieces are dropped, so no empty rows or dangling separators appear.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrivia.app.ui.common.ErrorText

/** Header of the series list: title, source and media line, plot, credits and any load error. */
@Composable
internal fun LazyItemScope.SeriesHeaderItem(vm: SeriesViewModel) {
    Column {
        // Falls back to the generic title whenever the name is empty or only whitespace.
        Text(
            if (vm.name.isBlank()) "Series" else vm.name,
            style = MaterialTheme.typography.headlineSmall
        )
        // A blank source label maps to null, and listOfNotNull drops it along with a null
        // mediaLine. With one entry left, joinToString adds no separator.
        val lines = listOfNotNull(
            if (vm.sourceLabel.isBlank()) null else vm.sourceLabel,
            vm.mediaLine
        )
        // When both pieces are absent, the row is skipped, so its top padding leaves no gap.
        if (lines.isNotEmpty()) {
            Text(
                lines.joinToString("  ·  "),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge
            )
        }
        // The plot is capped at three lines with an ellipsis, so a long synopsis cannot push the
        // list down.
        if (!vm.plot.isBlank()) {
            Text(
                vm.plot,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // 8 dp below the credits line separates it from the error text or the next list item.
        val detailsInset = 8
        CreditsLine(vm.directors, vm.genres, Modifier.padding(bottom = detailsInset.dp), vm.creators)
        // Copied into a local because a property read cannot be smart-cast. The null check and the
        // ErrorText call must see the same value.
        val sessionError = vm.error
        if (sessionError != null) {
            ErrorText(sessionError)
        }
    }
}
