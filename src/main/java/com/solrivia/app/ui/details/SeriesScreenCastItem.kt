/*
 * Renders the series cast row as a lazy list item, feeding it the view model's cast and image
 * headers.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.SeriesScreenCastItem(vm: SeriesViewModel, isMobile: Boolean) {
    // Only non-mobile layouts call castHasPhotos.
    if (!isMobile) castHasPhotos(vm.cast)
    CastRow(
        vm.cast,
        isMobile,
        false,
        vm.imageHeaders,
        Modifier.padding(top = 4.dp),
        2,
        false,
    )
}
