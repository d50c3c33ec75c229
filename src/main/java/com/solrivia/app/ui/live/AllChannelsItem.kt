/*
 * Renders the picker's All channels row from the view model's pane and picked category, at picker
 * index 0, so tapping it passes 0 to onPickCategory.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AllChannelsItem(
    private val vm: MultiviewViewModel,
    private val catFocus: Int,
    private val tappable: Boolean,
    private val onPickCategory: (Int) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // It is current while pickerCategoryId is null, because null means all channels.
        PickerRow(
            text = "All channels",
            focused = vm.pickerPane == PickerPane.CATEGORIES && catFocus == 0,
            isCurrent = vm.pickerCategoryId == null,
            tappable = tappable,
            onClick = { onPickCategory(0) },
        )
    }
}
