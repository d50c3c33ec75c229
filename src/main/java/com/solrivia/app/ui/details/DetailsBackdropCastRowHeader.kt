/*
 * Returns the cast title as a composable lambda that captures showHeader, so callers can pass it
 * on as content and compose it later.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The cast row's "Cast" title, drawn only when [showHeader] is set. */
internal fun castRowHeader(
	showHeader: kotlin.Boolean,
): @Composable () -> Unit = {
	if (showHeader) {
		// Colour and text style come from MaterialTheme when the lambda is composed, so the title
		// follows whatever theme surrounds it.
		Text(
			text = "Cast",
			modifier = Modifier.padding(bottom = 6.dp),
			color = MaterialTheme.colorScheme.onSurface,
			style = MaterialTheme.typography.titleSmall,
		)
	}
}
