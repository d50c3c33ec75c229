/*
 * Shows a "Jump to…" button that opens a dropdown listing the given section chips, and picking a
 * chip closes the menu and navigates to its route. The open flag is a MutableState owned by the
 * caller: the button sets it to true, and either dismissing the menu or picking a chip sets it
 * back to false.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solrivia.app.ui.common.TvOutlinedButton

@Composable
internal fun LazyItemScope.JumpMenuBox(
    jumpOpen: MutableState<Boolean>,
    chips: List<SectionChip>,
    nav: NavController,
) {
    Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        TvOutlinedButton(
            { jumpOpen.value = true },
        ) { Text("Jump to…") }
        // The menu's visibility follows jumpOpen alone, and a dismiss request clears that flag.
        // With an empty chips list, the menu opens with no entries.
        DropdownMenu(
            expanded = jumpOpen.value,
            onDismissRequest = { jumpOpen.value = false },
        ) {
            // There is one entry per chip, in list order. The flag is cleared before navigating,
            // so the menu is already closed when the new destination shows.
            chips.forEach { chip ->
                DropdownMenuItem(
                    text = { Text(chip.label) },
                    onClick = {
                        jumpOpen.value = false
                        nav.mobileJumpTo(chip.route)
                    },
                )
            }
        }
    }
}

/**
 * Opens a "Jump to" section from Home. A second pick of the section already on top reuses it
 * rather than stacking another copy.
 */
internal fun NavController.mobileJumpTo(route: String) {
    navigate(route) { launchSingleTop = true }
}
