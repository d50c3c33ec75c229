/*
 * Picks the content of one row of the categories panel from its list index. Index 0 to 4 are fixed
 * entries; from index 5 on, it reads vm.categories at index minus 5. The selected flag compares
 * vm.selectedCategoryId with marker strings such as "__favorites__", and a null id selects All
 * channels. The label, focus, selected flag and both pick callbacks then go to PanelRow.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solrivia.app.data.xtream.XtCategory

// Item content of the categories panel: five fixed rows, then one row per category.
internal class CategoryItemContent(
    private val vm: LivePlayerViewModel,
    private val catFocus: Int,
    private val isMobile: Boolean,
    private val onPick: (Int) -> Unit,
    private val onLongPick: (Int) -> Unit,
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        run {
            val label = when (index) {
                0 -> "All channels"
                1 -> "★ Favorites"
                2 -> "🕘 Recent"
                // The search row shows the current query in quotes only while the search marker is
                // selected.
                3 -> if (vm.selectedCategoryId == "__search__") "🔍 “" + vm.searchQuery + "”" else "🔍 Search channels"
                4 -> "▦ Multi-Screen"
                else -> {
                    // Example: index 7 reads vm.categories[2]. The item count must be
                    // categories.size + 5, or this throws IndexOutOfBoundsException.
                    val category: XtCategory = vm.categories[index - 5]
                    (if (vm.isCategoryLocked(category.id)) "🔒 " else "") + category.name
                }
            }
            val selected = when (index) {
                0 -> vm.selectedCategoryId == null
                1 -> vm.selectedCategoryId == "__favorites__"
                2 -> vm.selectedCategoryId == "__recent__"
                3 -> vm.selectedCategoryId == "__search__"
                // The Multi-Screen row is never drawn as selected.
                4 -> false
                else -> vm.categories[index - 5].id == vm.selectedCategoryId
            }
            // Each handler is remembered on its own key set, so each is rebuilt when the index
            // changes.
            val onClick = remember(onPick, index) { { onPick(index) } }
            val onLongClick = remember(onLongPick, index) { { onLongPick(index) } }
            // Focus uses the same index space as the rows, counting the five fixed ones, so
            // catFocus 5 marks the first category.
            PanelRow(label, index == catFocus, selected, isMobile, onClick, onLongClick)
        }
    }
}
