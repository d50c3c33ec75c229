/*
 * Holds fixed composable lambdas for the search screen: a Retry label, two "searching" status
 * lines and two section headings. None of them captures state, so each instance is created once
 * with the object and reused wherever it is referenced.
 */
package com.solrivia.app.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SearchScreenSingletons {
    /**
     * The RowScope receiver matches slot content laid out in a row, such as a button's. This
     * lambda renders only the Retry label.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            "Retry",
            style = MaterialTheme.typography.labelMedium,
        )
    }

    /**
     * The status lines here and in lambda_4 share padding, colour and style, and differ only in
     * their text.
     */
    internal val lambda_2: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = "Searching channels…",
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val lambda_3: @Composable LazyGridItemScope.() -> Unit = {
        SectionTitle("Channels")
    }

    internal val lambda_4: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = "Searching movies & series…",
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * This lambda and lambda_3 differ only in the heading text passed to SectionTitle.
     */
    internal val lambda_5: @Composable LazyGridItemScope.() -> Unit = {
        SectionTitle("Movies & series")
    }
}
