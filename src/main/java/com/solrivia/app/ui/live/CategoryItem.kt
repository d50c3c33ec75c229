/*
 * Renders one loaded category as a picker row. The list index is shifted by one because picker
 * index 0 is the All channels row: category 0 focuses and reports as 1.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CategoryItem(
    private val vm: MultiviewViewModel,
    private val catFocus: Int,
    private val tappable: Boolean,
    private val onPickCategory: (Int) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val c = vm.categories[index]
        // It is current when its id equals the picked category id.
        PickerRow(
            text = c.name,
            focused = vm.pickerPane == PickerPane.CATEGORIES && catFocus == index + 1,
            isCurrent = vm.pickerCategoryId == c.id,
            tappable = tappable,
            onClick = { onPickCategory(index + 1) },
        )
    }
}
