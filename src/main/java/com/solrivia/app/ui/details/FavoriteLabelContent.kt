/*
 * Shows the favorite label inside a row: a filled star when the state holds true, a hollow one
 * otherwise.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun RowScope.FavoriteLabelContent(isFav: State<Boolean>) {
    // Reading value here makes the label recompose whenever the state flips.
    Text(if (isFav.value) "★ Favorited" else "☆ Favorite")
}
