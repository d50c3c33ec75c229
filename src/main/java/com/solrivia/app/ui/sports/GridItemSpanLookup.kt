/*
 * Adapts a span function that also takes the item into the scope-and-index form that a lazy grid
 * span lookup expects, reading the item from items by index.
 */
package com.solrivia.app.ui.sports

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridItemSpanLookup(
    private val span: (
        LazyGridItemSpanScope,
        Int,
        Any,
    ) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, index, items[index])
}
