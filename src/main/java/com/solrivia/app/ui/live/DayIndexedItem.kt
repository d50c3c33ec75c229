/*
 * Draws one day chip per list index for a lazy list.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DayIndexedItem(
    private val items: List<CatchupDay>,
    private val vm: CatchupViewModel,
    private val isMobile: Boolean,
    private val days: List<CatchupDay>,
) {
    /**
     * The chip is selected when index equals vm.dayIndex, and onClick is null unless on mobile.
     * The tap passes index into days, so items and days need the same order.
     */
    @Composable @Suppress("CognitiveComplexMethod") operator fun invoke(scope: LazyItemScope, index: Int) {
        // Mobile tap selects the day at its list index.
        DayChip(
            label = items[index].label, selected = index == vm.dayIndex,
            onClick = if (isMobile) ({ pickDay(days, vm, index) }) else null,
        )
    }
}
