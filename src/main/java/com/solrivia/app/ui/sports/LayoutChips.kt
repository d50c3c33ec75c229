/*
 * Draws two chips, List and Scores. Each one is passed whether it matches the view model's current
 * layout, and on click it switches the layout to its own value.
 */
package com.solrivia.app.ui.sports

import androidx.compose.runtime.Composable

class LayoutChips(
    private val vm: SportsViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Chip("List", vm.layout == SportsViewModel.Layout.LIST, true) {
            vm.selectLayout(SportsViewModel.Layout.LIST)
        }
        Chip("Scores", vm.layout == SportsViewModel.Layout.SCORES, true) {
            vm.selectLayout(SportsViewModel.Layout.SCORES)
        }
    }
}
