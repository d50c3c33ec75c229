/*
 * Draws a title as one lazy-list item: white text in the theme's titleMedium style, padded 20 dp
 * on the left and right and 8 dp above and below.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ProgramActionTitle(title: String) {
    Text(
        title,
        color = Color.White,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
    )
}
