/*
 * Shows one operation message as small text in the theme's primary color, as a single lazy-list
 * item. The caller builds a new instance for each message, and the text is drawn unchanged.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// -----------------------------------------------------------------------------
// Operation message (success / failure) surfaced as plain text.
// -----------------------------------------------------------------------------

internal class SeriesMessageItem(
    private val message: String,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) = scope.run {
        // No check is made for an empty message, so an empty string still takes up an item with
        // its bottom padding.
        Text(
            text = message,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 8.dp),
        )
    }
}
