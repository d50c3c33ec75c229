package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.solrivia.app.data.xtream.XtCategory

// Item content of the categories panel: five fixed rows, then one row per category.
internal class CategoryItemContent(
    private val vm: LivePlayerViewModel,
    private val catFocus: Int,
    private val isMobile: Boolean,
    private val onPick: (Int) -> Unit,
    private val onLongPick: (Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(lazyItemScope: LazyItemScope, index: Int, it: Composer, changed: Int) {
        var flags = changed
        if ((flags and 0x30) == 0) {
            flags = flags or if (it.changed(index)) 32 else 16
        }
        if ((flags and 0x91) == 144 && it.skipping) {
            it.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1998927622, flags, -1, "com.solrivia.app.ui.live.CategoriesPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LivePlayerScreen.kt:2523)")
            }
            // Indexes 0–4 are fixed rows and categories start at 5, so the item count must be
            // categories.size + 5. For example, index 7 shows categories[2].
            val label = when (index) {
                0 -> "All channels"
                1 -> "★ Favorites"
                2 -> "🕘 Recent"
                // While search is the selected category, the row shows the current query in place
                // of the generic label.
                3 -> if (vm.selectedCategoryId == "__search__") "🔍 “" + vm.searchQuery + "”" else "🔍 Search channels"
                4 -> "▦ Multi-Screen"
                else -> {
                    val category: XtCategory = vm.categories[index - 5]
                    (if (vm.isCategoryLocked(category.id)) "🔒 " else "") + category.name
                }
            }
            // Selection is matched against the sentinel ids. A null id means "All channels", and
            // Multi-Screen is never marked selected.
            val selected = when (index) {
                0 -> vm.selectedCategoryId == null
                1 -> vm.selectedCategoryId == "__favorites__"
                2 -> vm.selectedCategoryId == "__recent__"
                3 -> vm.selectedCategoryId == "__search__"
                4 -> false
                else -> vm.categories[index - 5].id == vm.selectedCategoryId
            }
            // This is computed once and shared by both remembered handlers, so each is rebuilt
            // when the index changes.
            val indexChanged = (flags and 0x70) == 32
            // The two handlers use separate replace groups with distinct keys, which keeps their
            // remembered slots apart.
            it.startReplaceGroup(-2095054548)
            val invalidPick = it.changed(onPick) or indexChanged
            var onClick = it.rememberedValue()
            if (invalidPick || onClick === Composer.Empty) {
                onClick = { onPick(index) }
                it.updateRememberedValue(onClick)
            }
            it.endReplaceGroup()
            it.startReplaceGroup(-2095053488)
            val invalidLongPick = it.changed(onLongPick) or indexChanged
            var onLongClick = it.rememberedValue()
            if (invalidLongPick || onLongClick === Composer.Empty) {
                onLongClick = { onLongPick(index) }
                it.updateRememberedValue(onLongClick)
            }
            it.endReplaceGroup()
            // Only the row whose index equals catFocus gets focus, which is separate from the
            // selected category.
            PanelRow(label, index == catFocus, selected, isMobile, onClick as () -> Unit, onLongClick as () -> Unit, it, 0, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
